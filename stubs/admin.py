"""Stand-in for the shop's admin server: the /api/v1 routes that the app's admin/AdminApi.kt calls.

Served by stubs/server.py on plain HTTP, 127.0.0.1:8480 (type http://127.0.0.1:8480 into the admin login).
State is kept in memory. The first accounts and the warehouses come from stubs/admin_data.json.
Access tokens live ADMIN_ACCESS_TTL seconds (environment, default 900); each refresh hands out
a new access and refresh token for the same sign-in, and every refresh token of a sign-in stays valid until
sign-out, which ends every token of that sign-in.
Every request needs the X-Device-Id header; tokens are bound to the device that signed in.
Roles: admin (everything), manager (products, stocks, promotions), viewer (read only).
"""

import csv
import hashlib
import io
import json
import os
import secrets
import threading
import time
import uuid
from datetime import date, datetime, timezone

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "admin_data.json")
ACCESS_TTL = int(os.environ.get("ADMIN_ACCESS_TTL", "900"))
ROLES = ("admin", "manager", "viewer")
EDITORS = ("admin", "manager")
PROMOTION_KINDS = ("percent", "fixed", "gift")

_lock = threading.Lock()
users = {}        # id -> user with salt and password hash
sessions = {}     # access token -> sign-in
refreshes = {}    # refresh token -> sign-in
warehouses = {}   # id -> warehouse
products = {}     # id -> product
stocks = {}       # (warehouse id, product id) -> stock
promotions = {}   # id -> promotion
audit_log = []    # oldest first


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status = status
        self.detail = detail


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 100_000).hex()


def add_user(username, full_name, password, role, active=True):
    salt = secrets.token_bytes(16)
    user = {"id": str(uuid.uuid4()), "username": username, "full_name": full_name, "role": role,
            "active": active, "salt": salt, "hash": hash_password(password, salt)}
    users[user["id"]] = user
    return user


def load_data():
    with open(DATA_FILE, encoding="utf-8") as f:
        data = json.load(f)
    for item in data["users"]:
        add_user(item["username"], item["full_name"], item["password"], item["role"])
    for item in data["warehouses"]:
        warehouse = {"id": str(uuid.uuid4()), "name": item["name"], "active": True}
        warehouses[warehouse["id"]] = warehouse


def user_json(user):
    return {key: user[key] for key in ("id", "username", "full_name", "role", "active")}


def record(actor, device, req, action, entity_type, entity_id, details):
    audit_log.append({
        "id": str(uuid.uuid4()),
        "actor_name": actor["full_name"] if actor else None,
        "action": action,
        "entity_type": entity_type,
        "entity_id": entity_id,
        "details": details,
        "device_id": device,
        "client_ip": getattr(req, "client_ip", None),
        "created_at": now(),
    })


# ── Checks of request bodies ─────────────────────────────────────────────────

def body_of(req):
    body = req.json()
    if not isinstance(body, dict):
        raise ApiError(422, "Ожидался JSON-объект")
    return body


def text(body, key, required=True):
    value = body.get(key)
    if value is None and not required:
        return ""
    if not isinstance(value, str) or (required and not value.strip()):
        raise ApiError(422, f"Поле {key} должно быть непустой строкой")
    return value.strip()


def optional_text(body, key):
    value = body.get(key)
    if value is None or (isinstance(value, str) and not value.strip()):
        return None
    if not isinstance(value, str):
        raise ApiError(422, f"Поле {key} должно быть строкой")
    return value.strip()


def number(body, key, minimum=None, positive=False, integer=False):
    value = body.get(key)
    if isinstance(value, bool) or not isinstance(value, (int, float)) or (integer and value != int(value)):
        raise ApiError(422, f"Поле {key} должно быть {'целым ' if integer else ''}числом")
    if positive and value <= 0:
        raise ApiError(422, f"Поле {key} должно быть больше нуля")
    if minimum is not None and value < minimum:
        raise ApiError(422, f"Поле {key} не может быть меньше {minimum}")
    return int(value) if integer else float(value)


def flag(body, key):
    value = body.get(key)
    if not isinstance(value, bool):
        raise ApiError(422, f"Поле {key} должно быть true или false")
    return value


def password_of(body):
    value = body.get("password")
    if not isinstance(value, str) or len(value) < 8:
        raise ApiError(422, "Пароль должен быть не короче 8 символов")
    return value


def when(value, key):
    try:
        return datetime.fromisoformat(value.replace("Z", "+00:00")) if "T" in value else date.fromisoformat(value)
    except ValueError:
        raise ApiError(422, f"Поле {key}: дата в виде ГГГГ-ММ-ДД") from None


def comparable(moment):
    return moment.date() if isinstance(moment, datetime) else moment


# ── Auth ─────────────────────────────────────────────────────────────────────

def issue_tokens(user, device, session=None):
    session = session or {"user_id": user["id"], "device": device, "access": {}, "refresh": []}
    access, refresh_token = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
    session["access"][access] = time.time() + ACCESS_TTL
    session["refresh"].append(refresh_token)
    sessions[access] = session
    refreshes[refresh_token] = session
    return {"access_token": access, "refresh_token": refresh_token}


def drop_session(session):
    for access in session["access"]:
        sessions.pop(access, None)
    for token in session["refresh"]:
        refreshes.pop(token, None)


def authorize(req, device, roles=ROLES):
    header = req.headers.get("Authorization") or ""
    session = sessions.get(header[7:]) if header.startswith("Bearer ") else None
    if session is None or session["device"] != device:
        raise ApiError(401, "Нужно войти заново")
    if session["access"][header[7:]] < time.time():
        raise ApiError(401, "Срок действия входа истёк")
    user = users.get(session["user_id"])
    if user is None or not user["active"]:
        drop_session(session)
        raise ApiError(401, "Доступ сотрудника закрыт")
    if user["role"] not in roles:
        raise ApiError(403, "Недостаточно прав")
    return user, session


def login(req, device):
    body = body_of(req)
    username = str(body.get("username") or "").strip().lower()
    password = str(body.get("password") or "")
    user = next((u for u in users.values() if u["username"].lower() == username), None)
    if user is None or hash_password(password, user["salt"]) != user["hash"]:
        raise ApiError(401, "Неверный логин или пароль")
    if not user["active"]:
        raise ApiError(403, "Доступ сотрудника закрыт")
    record(user, device, req, "auth.login", "session", user["id"], {"username": user["username"]})
    return 200, issue_tokens(user, device)


def refresh(req, device):
    body = body_of(req)
    session = refreshes.get(body.get("refresh_token") or "")
    if session is None or session["device"] != device:
        raise ApiError(401, "Сеанс завершён, войдите заново")
    user = users.get(session["user_id"])
    if user is None or not user["active"]:
        drop_session(session)
        raise ApiError(401, "Доступ сотрудника закрыт")
    return 200, issue_tokens(user, device, session)


# ── Products ─────────────────────────────────────────────────────────────────

PRODUCT_TEXTS = ("sku", "name", "texture", "color", "lock_label")


def prices_of(value):
    if not isinstance(value, list):
        raise ApiError(422, "Поле prices должно быть списком")
    tiers = []
    for item in value:
        if not isinstance(item, dict):
            raise ApiError(422, "Каждая цена должна быть объектом")
        tiers.append({"id": str(uuid.uuid4()), "min_area_m2": number(item, "min_area_m2", minimum=0),
                      "price_rub_m2": number(item, "price_rub_m2", positive=True)})
    areas = [tier["min_area_m2"] for tier in tiers]
    if len(set(areas)) != len(areas):
        raise ApiError(422, "Пороги площади в ценах повторяются")
    return sorted(tiers, key=lambda tier: tier["min_area_m2"])


def product_fields(body):
    fields = {key: text(body, key) for key in PRODUCT_TEXTS}
    fields.update(
        description=text(body, "description", required=False),
        tile_size_mm=number(body, "tile_size_mm", positive=True, integer=True),
        thickness_mm=number(body, "thickness_mm", positive=True),
        pack_pieces=number(body, "pack_pieces", minimum=1, integer=True),
        weight_per_piece_kg=number(body, "weight_per_piece_kg", minimum=0),
        volume_per_piece_m3=number(body, "volume_per_piece_m3", minimum=0),
        image_url=optional_text(body, "image_url"),
        badge=optional_text(body, "badge"),
    )
    return fields


def unique_sku(sku, own_id=None):
    if any(p["sku"].lower() == sku.lower() and p["id"] != own_id for p in products.values()):
        raise ApiError(409, f"Товар с артикулом {sku} уже есть")


def find_product(product_id):
    product = products.get(product_id)
    if product is None:
        raise ApiError(404, "Товар не найден")
    return product


def product_details(product, **extra):
    return {"sku": product["sku"], "name": product["name"], **extra}


def create_product(req, device, actor):
    body = body_of(req)
    fields = product_fields(body)
    unique_sku(fields["sku"])
    product = {"id": str(uuid.uuid4()), **fields, "active": True, "version": 1,
               "prices": prices_of(body.get("prices", [])), "updated_at": now()}
    products[product["id"]] = product
    record(actor, device, req, "product.create", "product", product["id"], product_details(product))
    return 201, product


def update_product(req, device, actor, product):
    body = body_of(req)
    fields = product_fields(body)
    fields["active"] = flag(body, "active")
    unique_sku(fields["sku"], product["id"])
    changed = [key for key, value in fields.items() if product[key] != value]
    if changed:
        product.update(fields, version=product["version"] + 1, updated_at=now())
        record(actor, device, req, "product.update", "product", product["id"],
               product_details(product, changes=", ".join(changed)))
    return 200, product


def set_prices(req, device, actor, product):
    tiers = prices_of(req.json())
    old = [(t["min_area_m2"], t["price_rub_m2"]) for t in product["prices"]]
    if old != [(t["min_area_m2"], t["price_rub_m2"]) for t in tiers]:
        product.update(prices=tiers, version=product["version"] + 1, updated_at=now())
        record(actor, device, req, "product.prices", "product", product["id"],
               product_details(product, prices="; ".join(f"от {t['min_area_m2']:g} м² {t['price_rub_m2']:g} ₽"
                                                         for t in tiers)))
    return 200, product


def archive_product(req, device, actor, product):
    if product["active"]:
        product.update(active=False, version=product["version"] + 1, updated_at=now())
        record(actor, device, req, "product.archive", "product", product["id"], product_details(product))
    return 200, product


# ── Stocks ───────────────────────────────────────────────────────────────────

def find_warehouse(warehouse_id):
    warehouse = warehouses.get(warehouse_id)
    if warehouse is None:
        raise ApiError(404, "Склад не найден")
    return warehouse


def stock_json(stock):
    return {**stock, "available_pieces": stock["quantity_pieces"] - stock["reserved_pieces"]}


def set_stock(req, device, actor, warehouse, product):
    body = body_of(req)
    quantity = number(body, "quantity_pieces", minimum=0, integer=True)
    reserved = number(body, "reserved_pieces", minimum=0, integer=True)
    expected = number(body, "expected_version", minimum=0, integer=True)
    reason = text(body, "reason", required=False)
    if reserved > quantity:
        raise ApiError(422, "Резерв не может быть больше количества")
    key = (warehouse["id"], product["id"])
    stock = stocks.get(key)
    current = stock["version"] if stock else 0
    if expected != current:
        raise ApiError(409, f"Остаток уже изменили: на сервере версия {current}, у вас {expected}. "
                            "Обновите данные и повторите.")
    stock = stock or {"id": str(uuid.uuid4()), "warehouse_id": warehouse["id"], "product_id": product["id"]}
    stock.update(quantity_pieces=quantity, reserved_pieces=reserved, version=current + 1,
                 updated_by=actor["full_name"], updated_at=now())
    stocks[key] = stock
    record(actor, device, req, "stock.set", "stock", stock["id"],
           {"warehouse": warehouse["name"], "product": product["name"], "quantity_pieces": quantity,
            "reserved_pieces": reserved, "reason": reason})
    return 200, stock_json(stock)


# ── Promotions ───────────────────────────────────────────────────────────────

def promotion_fields(body):
    kind = body.get("kind")
    if kind not in PROMOTION_KINDS:
        raise ApiError(422, "Неизвестный вид акции")
    value = body.get("value")
    if kind != "gift" or value is not None:
        value = number(body, "value", positive=True)
        if kind == "percent" and value > 100:
            raise ApiError(422, "Скидка не может быть больше 100%")
    product_id = body.get("product_id")
    if product_id is not None:
        find_product(product_id)
    starts_at, ends_at = text(body, "starts_at"), text(body, "ends_at")
    if comparable(when(ends_at, "ends_at")) < comparable(when(starts_at, "starts_at")):
        raise ApiError(422, "Акция не может закончиться раньше начала")
    return {"title": text(body, "title"), "description": text(body, "description", required=False),
            "kind": kind, "value": value, "product_id": product_id, "starts_at": starts_at,
            "ends_at": ends_at, "active": flag(body, "active")}


def find_promotion(promotion_id):
    promotion = promotions.get(promotion_id)
    if promotion is None:
        raise ApiError(404, "Акция не найдена")
    return promotion


def create_promotion(req, device, actor):
    promotion = {"id": str(uuid.uuid4()), **promotion_fields(body_of(req)), "created_at": now()}
    promotions[promotion["id"]] = promotion
    record(actor, device, req, "promotion.create", "promotion", promotion["id"], {"title": promotion["title"]})
    return 201, promotion


def update_promotion(req, device, actor, promotion):
    fields = promotion_fields(body_of(req))
    changed = [key for key, value in fields.items() if promotion[key] != value]
    if changed:
        promotion.update(fields)
        record(actor, device, req, "promotion.update", "promotion", promotion["id"],
               {"title": promotion["title"], "changes": ", ".join(changed)})
    return 200, promotion


def archive_promotion(req, device, actor, promotion):
    if promotion["active"]:
        promotion["active"] = False
        record(actor, device, req, "promotion.archive", "promotion", promotion["id"], {"title": promotion["title"]})
    return 200, promotion


# ── Users ────────────────────────────────────────────────────────────────────

def find_user(user_id):
    user = users.get(user_id)
    if user is None:
        raise ApiError(404, "Сотрудник не найден")
    return user


def role_of(body):
    role = body.get("role")
    if role not in ROLES:
        raise ApiError(422, "Роль должна быть одной из: " + ", ".join(ROLES))
    return role


def create_user(req, device, actor):
    body = body_of(req)
    username = text(body, "username")
    if any(u["username"].lower() == username.lower() for u in users.values()):
        raise ApiError(409, f"Логин {username} уже занят")
    user = add_user(username, text(body, "full_name"), password_of(body), role_of(body))
    record(actor, device, req, "user.create", "user", user["id"], {"username": username, "role": user["role"]})
    return 201, user_json(user)


def update_user(req, device, actor, user):
    body = body_of(req)
    fields = {"full_name": text(body, "full_name"), "role": role_of(body), "active": flag(body, "active")}
    # A missing "password" keeps the old one; a present one must be a valid password.
    password = password_of(body) if "password" in body else None
    changed = [key for key, value in fields.items() if user[key] != value]
    user.update(fields)
    if password is not None:
        user["salt"] = secrets.token_bytes(16)
        user["hash"] = hash_password(password, user["salt"])
        changed.append("password")
    if not user["active"]:
        for session in [s for s in sessions.values() if s["user_id"] == user["id"]]:
            drop_session(session)
    if changed:
        record(actor, device, req, "user.update", "user", user["id"],
               {"username": user["username"], "changes": ", ".join(changed)})
    return 200, user_json(user)


# ── Audit ────────────────────────────────────────────────────────────────────

AUDIT_COLUMNS = ("created_at", "actor_name", "action", "entity_type", "entity_id", "details", "device_id",
                 "client_ip")


def audit_csv():
    out = io.StringIO()
    writer = csv.writer(out)
    writer.writerow(AUDIT_COLUMNS)
    for entry in audit_log:
        row = dict(entry, details=json.dumps(entry["details"], ensure_ascii=False))
        writer.writerow(["" if row[key] is None else row[key] for key in AUDIT_COLUMNS])
    # The BOM lets spreadsheet programs read the Cyrillic text as UTF-8.
    return 200, "\ufeff" + out.getvalue(), {"Content-Type": "text/csv; charset=utf-8",
                                             "Content-Disposition": "attachment; filename=audit.csv"}


def audit_entries(req):
    try:
        limit = int(req.query.get("limit", ["100"])[0])
    except ValueError:
        raise ApiError(422, "limit должен быть числом") from None
    return 200, list(reversed(audit_log))[:max(1, min(limit, 1000))]


# ── Routing ──────────────────────────────────────────────────────────────────

def include_inactive(req):
    return req.query.get("include_inactive", ["false"])[0] == "true"


def route(req, device):
    method, parts = req.method, req.path.rstrip("/").split("/")[3:]
    if parts[:1] == ["auth"]:
        if method == "POST" and parts == ["auth", "login"]:
            return login(req, device)
        if method == "POST" and parts == ["auth", "refresh"]:
            return refresh(req, device)
        user, session = authorize(req, device)
        if method == "GET" and parts == ["auth", "me"]:
            return 200, user_json(user)
        if method == "POST" and parts == ["auth", "logout"]:
            drop_session(session)
            record(user, device, req, "auth.logout", "session", user["id"], {"username": user["username"]})
            return 200, {"ok": True}
    elif parts[:1] == ["users"]:
        actor, _ = authorize(req, device, ("admin",))
        if method == "GET" and len(parts) == 1:
            return 200, [user_json(u) for u in sorted(users.values(), key=lambda u: u["username"].lower())]
        if method == "POST" and len(parts) == 1:
            return create_user(req, device, actor)
        if method == "PATCH" and len(parts) == 2:
            return update_user(req, device, actor, find_user(parts[1]))
    elif parts == ["warehouses"] and method == "GET":
        authorize(req, device)
        return 200, [w for w in warehouses.values() if w["active"]]
    elif parts[:1] == ["warehouses"] and len(parts) == 4 and parts[2] == "stocks" and method == "PUT":
        actor, _ = authorize(req, device, EDITORS)
        return set_stock(req, device, actor, find_warehouse(parts[1]), find_product(parts[3]))
    elif parts == ["stocks"] and method == "GET":
        authorize(req, device)
        warehouse = find_warehouse(req.query.get("warehouse_id", [""])[0])
        return 200, [stock_json(s) for (wid, _), s in stocks.items() if wid == warehouse["id"]]
    elif parts[:1] == ["products"]:
        if method == "GET" and len(parts) == 1:
            authorize(req, device)
            everything = include_inactive(req)
            found = [p for p in products.values() if everything or p["active"]]
            return 200, sorted(found, key=lambda p: p["name"].lower())
        actor, _ = authorize(req, device, EDITORS)
        if method == "POST" and len(parts) == 1:
            return create_product(req, device, actor)
        if method == "PATCH" and len(parts) == 2:
            return update_product(req, device, actor, find_product(parts[1]))
        if method == "PUT" and len(parts) == 3 and parts[2] == "prices":
            return set_prices(req, device, actor, find_product(parts[1]))
        if method == "DELETE" and len(parts) == 2:
            return archive_product(req, device, actor, find_product(parts[1]))
    elif parts[:1] == ["promotions"]:
        if method == "GET" and len(parts) == 1:
            authorize(req, device)
            everything = include_inactive(req)
            found = [p for p in promotions.values() if everything or p["active"]]
            return 200, sorted(found, key=lambda p: p["created_at"], reverse=True)
        actor, _ = authorize(req, device, EDITORS)
        if method == "POST" and len(parts) == 1:
            return create_promotion(req, device, actor)
        if method == "PATCH" and len(parts) == 2:
            return update_promotion(req, device, actor, find_promotion(parts[1]))
        if method == "DELETE" and len(parts) == 2:
            return archive_promotion(req, device, actor, find_promotion(parts[1]))
    elif parts == ["audit"] and method == "GET":
        authorize(req, device)
        return audit_entries(req)
    elif parts == ["audit", "export.csv"] and method == "GET":
        authorize(req, device)
        return audit_csv()
    raise ApiError(404, "Не найдено")


def handle(req):
    if not req.path.startswith("/api/v1/"):
        return 404, {"detail": "Не найдено"}
    device = (req.headers.get("X-Device-Id") or "").strip()
    if not device:
        return 400, {"detail": "Нет заголовка X-Device-Id"}
    with _lock:
        try:
            return route(req, device)
        except ApiError as error:
            return error.status, {"detail": error.detail}


load_data()
