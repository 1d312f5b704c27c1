"""Stand-in of the shop's site for the app's site/SharedSiteApi.kt (served by stubs/server.py).

site.example     /api/mobile/...  accounts (register, e-mail verification, login, profile, logout, password
                 reset), the catalogue the calculator loads, delivery rates, the web-cabinet ticket and the
                 staff catalogue (create, edit, archive, main photo, gallery); /verify-email and
                 /reset-password are the pages the mails link to; /storage/products/... the photos.
account.example  the web cabinet: POST /mobile/account/session with the one-time ticket opens it.

Roles: buyer, manager (can_edit true or false) and administrator. First accounts come from
stubs/site_accounts.json, first products and colours from stubs/site_catalog.json. The mails the site
would send are appended to stubs/run/site_mail.txt; photos are kept in stubs/run/site_photos/.
Everything else is held in memory.
"""

import hashlib
import json
import os
import re
import secrets
import struct
import threading
import time
import zlib
from urllib.parse import parse_qs

import carriers

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
MAIL_FILE = os.path.join(RUN, "site_mail.txt")
PHOTOS = os.path.join(RUN, "site_photos")
SITE = "https://site.example"
CABINET = "https://account.example"
WAREHOUSE = "Смоленск"
HTML = {"Content-Type": "text/html; charset=utf-8"}

lock = threading.RLock()
accounts = {}  # e-mail -> account dict
tokens = {}  # bearer token -> e-mail
mail_links = {}  # one-time token -> (kind, e-mail)
tickets = {}  # web-cabinet ticket -> (e-mail, expiry)
cabinet_sessions = {}  # cookie -> e-mail
products = []
colors = {}


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 20000).hex()


def password_ok(account, password):
    salt = account["password"].split("$")[0]
    return secrets.compare_digest(account["password"], hash_password(password, salt))


def policy_ok(password, staff):
    """The rules of AccountPasswordPolicy.kt: 8+ characters, upper and lower case, a digit; staff also a sign."""
    return (len(password) >= 8 and any(c.isupper() for c in password) and any(c.islower() for c in password)
            and any(c.isdecimal() for c in password)
            and (not staff or any(not c.isalnum() and not c.isspace() for c in password)))


def policy_text(staff):
    return "Пароль должен содержать не менее 8 символов, заглавные и строчные буквы, цифры" + \
        (" и хотя бы один спецсимвол (например, !, @, #)." if staff else ".")


def png(rgb, size=48):
    """A plain square PNG in one colour (the first photo of a product in the data file)."""
    row = b"\x00" + bytes(rgb) * size
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def image_type(data):
    if data.startswith(b"\x89PNG"):
        return "png"
    if data.startswith(b"\xff\xd8"):
        return "jpg"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "webp"
    return None


def store_photo(product_id, data, kind):
    os.makedirs(PHOTOS, exist_ok=True)
    name = "%s-%s.%s" % (product_id, secrets.token_hex(4), kind)
    with open(os.path.join(PHOTOS, name), "wb") as out:
        out.write(data)
    return "/storage/products/" + name


def load():
    with open(os.path.join(HERE, "site_accounts.json"), encoding="utf-8") as source:
        for row in json.load(source):
            accounts[row["email"].lower()] = {
                "id": len(accounts) + 1, "name": row["name"], "email": row["email"].lower(), "role": row["role"],
                "can_edit": row.get("can_edit", row["role"] == "administrator"),
                "password": hash_password(row["password"]), "verified": True,
            }
    with open(os.path.join(HERE, "site_catalog.json"), encoding="utf-8") as source:
        data = json.load(source)
    colors.update(data["colors"])
    for row in data["products"]:
        product = dict(row, gallery=[], videos=row.get("videos", []))
        hex_color = colors.get(row.get("color"), "#808080").lstrip("#")
        product["image"] = store_photo(row["id"], png(bytes.fromhex(hex_color)), "png")
        products.append(product)


def send_mail(email, subject, text, link):
    os.makedirs(RUN, exist_ok=True)
    with lock, open(MAIL_FILE, "a", encoding="utf-8") as out:
        out.write("Кому: %s\nТема: %s\nДата: %s\n\n%s\n%s\n\n----\n" % (
            email, subject, time.strftime("%Y-%m-%d %H:%M:%S"), text, link))


def mail_link(kind, email, path):
    token = secrets.token_urlsafe(24)
    mail_links[token] = (kind, email)
    return "%s%s?token=%s" % (SITE, path, token)


def send_verification(account):
    send_mail(account["email"], "Подтверждение почты",
              "Здравствуйте, %s! Подтвердите почту, перейдя по ссылке:" % account["name"],
              mail_link("verify", account["email"], "/verify-email"))


def profile(account):
    return {key: account[key] for key in ("id", "name", "email", "role", "can_edit")}


def fail(status, message, errors=None):
    body = {"message": message}
    if errors:
        body["errors"] = {key: [text] for key, text in errors.items()}
    return status, body


def current_account(req):
    """(account, None) for a valid bearer token, else (None, error response)."""
    header = req.headers.get("Authorization") or ""
    email = tokens.get(header[7:]) if header.startswith("Bearer ") else None
    if email is None or email not in accounts:
        return None, fail(401, "Сессия истекла. Войдите в аккаунт снова.")
    return accounts[email], None


def register(body):
    name, email = str(body.get("name", "")).strip(), str(body.get("email", "")).strip().lower()
    password, confirmation = str(body.get("password", "")), str(body.get("password_confirmation", ""))
    errors = {}
    if not name:
        errors["name"] = "Укажите имя."
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        errors["email"] = "Укажите почту в виде name@example.ru."
    elif email in accounts:
        errors["email"] = "Эта почта уже зарегистрирована. Войдите или восстановите пароль."
    if not policy_ok(password, False):
        errors["password"] = policy_text(False)
    elif password != confirmation:
        errors["password_confirmation"] = "Пароли не совпадают."
    if errors:
        return fail(422, "Проверьте данные регистрации.", errors)
    account = {"id": len(accounts) + 1, "name": name, "email": email, "role": "buyer", "can_edit": False,
               "password": hash_password(password), "verified": False}
    accounts[email] = account
    send_verification(account)
    return 201, {"message": "Аккаунт создан. Мы отправили письмо на %s: перейдите по ссылке из него и войдите." % email}


def checked_account(body):
    account = accounts.get(str(body.get("email", "")).strip().lower())
    if account is None or not password_ok(account, str(body.get("password", ""))):
        return None, fail(422, "Неверная почта или пароль.")
    return account, None


def login(body):
    account, error = checked_account(body)
    if error:
        return error
    if not account["verified"]:
        return fail(403, "Почта не подтверждена. Перейдите по ссылке из письма или отправьте его ещё раз.")
    token = secrets.token_hex(24)
    tokens[token] = account["email"]
    return 200, {"token": token, "user": profile(account)}


def resend(body):
    account, error = checked_account(body)
    if error:
        return error
    if account["verified"]:
        return 200, {"message": "Почта уже подтверждена. Войдите в аккаунт."}
    send_verification(account)
    return 200, {"message": "Письмо отправлено ещё раз на %s." % account["email"]}


def forgot(body):
    email = str(body.get("email", "")).strip().lower()
    account = accounts.get(email)
    if account is not None:
        send_mail(email, "Восстановление пароля",
                  "Чтобы задать новый пароль, откройте ссылку (если вы не просили сброс, ничего не делайте):",
                  mail_link("reset", email, "/reset-password"))
    return 200, {"message": "Если аккаунт с почтой %s есть, письмо со ссылкой уже отправлено." % email}


def page(title, text, status=200):
    return status, "<!doctype html><meta charset=utf-8><title>%s</title><h1>%s</h1><p>%s</p>" % (title, title, text), HTML


def verify_page(req):
    token = (req.query.get("token") or [""])[0]
    kind, email = mail_links.pop(token, (None, None))
    if kind != "verify":
        return page("Ссылка недействительна", "Ссылка уже использована или устарела.", 404)
    accounts[email]["verified"] = True
    return page("Почта подтверждена", "Вернитесь в приложение и войдите.")


def reset_page(req):
    if req.method == "GET":
        token = (req.query.get("token") or [""])[0]
        if mail_links.get(token, (None,))[0] != "reset":
            return page("Ссылка недействительна", "Запросите восстановление пароля ещё раз.", 404)
        return 200, ("<!doctype html><meta charset=utf-8><title>Новый пароль</title><h1>Новый пароль</h1>"
                     "<form method=post action=/reset-password><input type=hidden name=token value=%s>"
                     "<input type=password name=password><input type=password name=password_confirmation>"
                     "<button>Сохранить</button></form>" % token), HTML
    form = req.form()
    kind, email = mail_links.get(form.get("token", ""), (None, None))
    if kind != "reset":
        return page("Ссылка недействительна", "Запросите восстановление пароля ещё раз.", 404)
    account = accounts[email]
    staff = account["role"] != "buyer"
    if not policy_ok(form.get("password", ""), staff):
        return page("Пароль не подходит", policy_text(staff), 422)
    if form.get("password") != form.get("password_confirmation"):
        return page("Пароль не подходит", "Пароли не совпадают.", 422)
    mail_links.pop(form["token"])
    account["password"] = hash_password(form["password"])
    account["verified"] = True
    for token in [t for t, e in tokens.items() if e == email]:
        del tokens[token]
    return page("Пароль изменён", "Вернитесь в приложение и войдите с новым паролем.")


def public_product(product):
    """The calculator's view: price tiers from 0, 50 and 150 m² after the sale percent."""
    price = float(product["base_price"]) * (100 - int(product.get("sale_percent", 0))) / 100
    row = {key: value for key, value in product.items() if key not in ("manual_stock", "stock_mode", "gallery")}
    row["prices"] = [{"from_m2": area, "rub_per_m2": round(price * factor)} for area, factor in ((0, 1), (50, 0.97), (150, 0.94))]
    return row


def delivery_rates(body):
    city = str(body.get("city", "")).strip()
    found = carriers.find_cities(city)
    if not found:
        return fail(422, "Город «%s» не найден. Уточните название или узнайте доставку у менеджера." % city)
    destination, origin = found[0], carriers.city_named(WAREHOUSE)
    km = carriers.distance_km(origin, destination)
    weight, volume, places = float(body.get("weight_kg", 0)), float(body.get("volume_m3", 0)), max(1, int(body.get("places", 1)))
    rates, unavailable = [], []
    # name, base rub, rub per chargeable kg per 100 km, kg per m³ for volume weight, km per day, largest place kg
    for name, base, per_kg, volume_kg, speed, max_place in (
            ("Деловые Линии", 650, 0.55, 200, 450, 1000), ("ПЭК", 590, 0.60, 250, 400, 800),
            ("КИТ", 520, 0.50, 250, 350, 500), ("ЖДЭ", 480, 0.45, 200, 300, 1500)):
        if weight / places > max_place:
            unavailable.append(name)
            continue
        chargeable = max(weight, volume * volume_kg)
        price = round(base * places + chargeable * per_kg * max(km, 50) / 100)
        days = 1 + int(km // speed)
        rates.append({"carrier": name, "price_rub": price, "period": "%d–%d дн." % (days, days + 2),
                      "note": "до терминала в городе %s" % destination[0],
                      "details": ["%s → %s, около %d км" % (WAREHOUSE, destination[0], km),
                                  "Вес к оплате %.1f кг, мест: %d" % (chargeable, places)]})
    return 200, {"rates": rates, "unavailable": unavailable}


def ticket(account):
    value = secrets.token_urlsafe(32)
    tickets[value] = (account["email"], time.time() + 120)
    return 200, {"url": CABINET + "/mobile/account/session", "ticket": value}


EDITABLE_TEXT = ("title", "category", "description", "size", "thickness", "color", "unit", "variant_group",
                 "specifications", "how_to_buy")


def apply_fields(product, fields):
    """Validates the editor's fields and writes them into the product; returns the errors."""
    errors = {}
    updated = dict(product)
    for key in EDITABLE_TEXT:
        if key in fields:
            updated[key] = str(fields[key] or "").strip()
    if not updated.get("title"):
        errors["title"] = "Укажите название."
    numbers = {"price": ("base_price", float, 1), "sale_percent": ("sale_percent", int, 0),
               "pieces_per_pack": ("pieces_per_pack", int, 1), "order_days_min": ("order_days_min", int, 0),
               "order_days_max": ("order_days_max", int, 0), "manual_stock": ("manual_stock", int, 0)}
    for key, (target, kind, least) in numbers.items():
        if key in fields and str(fields[key]).strip() != "":
            try:
                value = kind(float(str(fields[key]).replace(",", ".").replace("%", "")))
            except ValueError:
                value = None
            if value is None or value < least or (key == "sale_percent" and value > 90):
                errors[key] = "Проверьте поле «%s»." % key
            else:
                updated[target] = value
    if "base_price" not in updated:
        errors["price"] = "Укажите цену."
    if updated.get("order_days_min", 0) > updated.get("order_days_max", 0):
        errors["order_days_max"] = "Срок «до» меньше срока «от»."
    if "stock_mode" in fields:
        if fields["stock_mode"] not in ("auto", "manual"):
            errors["stock_mode"] = "Остаток: auto или manual."
        updated["stock_mode"] = fields["stock_mode"]
    if "badge" in fields:
        badge = fields["badge"] or ""
        if badge not in ("", "NEW", "HIT", "SALE"):
            errors["badge"] = "Бейдж: NEW, HIT или SALE."
        updated["badge"] = badge
    if "video_urls" in fields:
        updated["videos"] = [line.strip() for line in str(fields["video_urls"]).splitlines() if line.strip()]
    if errors:
        return errors
    if fields.get("color_hex") and updated.get("color"):
        colors[updated["color"]] = fields["color_hex"]
    product.update(updated)
    return None


def staff(req, account, parts):
    if account["role"] not in ("manager", "administrator"):
        return fail(403, "Раздел доступен только сотрудникам магазина.")
    if req.method == "GET" and not parts:
        return 200, {"data": products, "colors": colors}
    if not account["can_edit"]:
        return fail(403, "Ваша роль позволяет только просматривать каталог.")
    if req.method == "POST" and not parts:
        image = (req.files().get("image") or [(None, b"")])[0][1]
        product = {"id": "p%d" % (len(products) + 1), "active": True, "gallery": [], "videos": [], "unit": "м²",
                   "sale_percent": 0, "order_days_min": 3, "order_days_max": 10, "stock_mode": "auto", "manual_stock": 0,
                   "badge": "", "texture": "RICE", "tier": "OPTIMAL", "density_kg_m3": 1400}
        errors = apply_fields(product, req.form())
        if not image_type(image):
            errors = dict(errors or {}, image="Выберите главное фото (PNG, JPEG или WEBP).")
        if errors:
            return fail(422, "Позиция не создана.", errors)
        product.setdefault("pieces_per_pack", 16 if re.match(r"\D*250(?!\d)", product.get("size", "")) else 4)
        product["image"] = store_photo(product["id"], image, image_type(image))
        products.append(product)
        return 201, {"data": product}
    product = next((p for p in products if p["id"] == parts[0]), None)
    if product is None:
        return fail(404, "Товар не найден.")
    rest = parts[1:]
    if req.method == "PATCH" and not rest:
        errors = apply_fields(product, req.json() or {})
        return fail(422, "Изменения не сохранены.", errors) if errors else (200, {"data": product})
    if req.method == "POST" and rest == ["archive"]:
        product["active"] = False
        return 200, {"data": product}
    if req.method == "POST" and rest in (["images", "image"], ["images"]):
        files = [data for _, data in (req.files().get("image") or req.files().get("images[]") or [])]
        if not files or not all(image_type(data) for data in files):
            return fail(422, "Загрузите фотографии в формате PNG, JPEG или WEBP.")
        paths = [store_photo(product["id"], data, image_type(data)) for data in files]
        if rest == ["images", "image"]:
            product["image"] = paths[0]
        else:
            product["gallery"].extend(paths)
        return 200, {"data": product}
    if req.method == "DELETE" and len(rest) == 2 and rest[0] == "images" and rest[1].isdigit():
        index = int(rest[1])
        if index >= len(product["gallery"]):
            return fail(404, "Такой фотографии нет.")
        product["gallery"].pop(index)
        return 200, {"data": product}
    return fail(404, "Нет такого действия.")


def cabinet(req):
    """account.example: the ticket opens a cookie session; the cabinet page needs it."""
    cookie = re.search(r"cabinet=([\w-]+)", req.headers.get("Cookie") or "")
    email = cabinet_sessions.get(cookie.group(1)) if cookie else None
    if req.method == "POST" and req.path == "/mobile/account/session":
        owner, expires = tickets.pop(req.form().get("ticket", ""), (None, 0))
        if owner is None or expires < time.time():
            return 303, "", {"Location": "/login"}
        session = secrets.token_urlsafe(24)
        cabinet_sessions[session] = owner
        return 303, "", {"Location": "/account", "Set-Cookie": "cabinet=%s; Path=/; Secure; HttpOnly" % session}
    if req.path == "/account" and email:
        account = accounts[email]
        return page("Веб-кабинет", "%s · %s. Активных товаров: %d." % (
            account["name"], account["role"], sum(1 for p in products if p.get("active", True))))
    if req.path == "/login":
        return page("Вход", "Откройте кабинет из приложения.")
    return 303, "", {"Location": "/login"}


def handle(req):
    with lock:
        if req.host.split(":")[0] == "account.example":
            return cabinet(req)
        path = req.path.rstrip("/")
        if path == "/verify-email":
            return verify_page(req)
        if path == "/reset-password":
            return reset_page(req)
        if path.startswith("/storage/products/") and req.method == "GET":
            name = os.path.basename(path)
            file = os.path.join(PHOTOS, name)
            if not os.path.isfile(file):
                return 404, "Нет такого файла"
            with open(file, "rb") as source:
                kind = name.rsplit(".", 1)[-1]
                return 200, source.read(), {"Content-Type": "image/" + ("jpeg" if kind == "jpg" else kind)}
        if not path.startswith("/api/mobile/"):
            return 404, {"message": "Страница не найдена."}
        route = path[len("/api/mobile/"):]
        body = req.json() or {}
        public = {
            ("POST", "auth/register"): register, ("POST", "auth/login"): login,
            ("POST", "auth/resend-verification"): resend, ("POST", "auth/forgot-password"): forgot,
            ("POST", "delivery/rates"): delivery_rates,
        }
        if (req.method, route) in public:
            return public[(req.method, route)](body)
        if req.method == "GET" and route == "catalog":
            return 200, {"data": [public_product(p) for p in products if p.get("active", True)], "colors": colors}
        account, error = current_account(req)
        if error:
            return error
        if req.method == "GET" and route == "auth/profile":
            return 200, {"user": profile(account)}
        if req.method == "POST" and route == "auth/logout":
            tokens.pop(req.headers["Authorization"][7:], None)
            return 200, {"message": "Вы вышли из аккаунта."}
        if req.method == "POST" and route == "account/ticket":
            return ticket(account)
        if route == "staff/products" or route.startswith("staff/products/"):
            return staff(req, account, route.split("/")[2:])
        return 404, {"message": "Нет такого метода."}


load()
