"""Stand-ins for the carriers' public APIs that delivery/*Api.kt call (served by stubs/server.py).

api.dellin.ru   POST /v1/public/request_terminals.json, POST /v2/calculator.json (JSON body with "appkey")
capi.tk-kit.com POST /1.1/tdd/search/by-name, POST /2.0/order/calculate ("Authorization: Bearer <token>")
api.jde.ru      GET  /vD/calculator/price
pecom.ru        GET  /ru/calc/towns.php
calc.pecom.ru   GET  /bitrix/components/pecom/calc/ajax.php

Each finds cities by name in its own small list below and prices the cargo from its weight, volume and
places by its own tariff (distance between the cities), answering in the shape the client parses.
Keys accepted: DELLIN_APPKEY and KIT_TOKEN below.
"""

import math
import re
from datetime import date, timedelta

DELLIN_APPKEY = "stub-dellin-appkey"
KIT_TOKEN = "stub-kit-token"

# name, region, latitude, longitude, KLADR-like code (13 digits)
CITIES = [
    ("Смоленск", "Смоленская область", 54.78, 32.05, "6700000100000"),
    ("Москва", "Москва", 55.76, 37.62, "7700000000000"),
    ("Санкт-Петербург", "Санкт-Петербург", 59.94, 30.31, "7800000000000"),
    ("Брянск", "Брянская область", 53.24, 34.36, "3200000100000"),
    ("Калуга", "Калужская область", 54.51, 36.26, "4000000100000"),
    ("Тверь", "Тверская область", 56.86, 35.90, "6900000100000"),
    ("Воронеж", "Воронежская область", 51.66, 39.20, "3600000100000"),
    ("Нижний Новгород", "Нижегородская область", 56.33, 44.00, "5200000100000"),
    ("Казань", "Республика Татарстан", 55.79, 49.12, "1600000100000"),
    ("Краснодар", "Краснодарский край", 45.04, 38.98, "2300000100000"),
    ("Ростов-на-Дону", "Ростовская область", 47.23, 39.72, "6100000100000"),
    ("Екатеринбург", "Свердловская область", 56.84, 60.61, "6600000100000"),
    ("Новосибирск", "Новосибирская область", 55.03, 82.92, "5400000100000"),
]


def norm(text):
    return re.sub(r"[^a-zа-я0-9]", "", str(text or "").lower().replace("ё", "е"))


def find_cities(query):
    """Exact name match first, else every city whose name starts with the query."""
    q = norm(query)
    if not q:
        return []
    exact = [c for c in CITIES if norm(c[0]) == q]
    return exact or [c for c in CITIES if norm(c[0]).startswith(q)]


def city_named(name):
    return next((c for c in CITIES if c[0] == name), None)


def distance_km(a, b):
    """Great-circle distance times 1.25 for the roads."""
    lat1, lon1, lat2, lon2 = map(math.radians, (a[2], a[3], b[2], b[3]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lon2 - lon1) / 2) ** 2
    return 2 * 6371 * math.asin(math.sqrt(h)) * 1.25


def num(value):
    if isinstance(value, bool):
        return None
    if isinstance(value, (int, float)):
        return float(value)
    try:
        return float(str(value).replace(",", "."))
    except (TypeError, ValueError):
        return None


def positive(value):
    n = num(value)
    return n if n is not None and n > 0 and math.isfinite(n) else None


# ---------------------------------------------------------------- api.dellin.ru

# city -> [(name, address, default, max kg per place, max side m, gives out cargo)]
DELLIN_TERMINALS = {
    "Смоленск": [("Смоленск Северный", "ул. Складская, 1", False, 500, 3.0, False),
                 ("Смоленск Южный", "ул. Складская, 2", True, 2000, 12.0, True)],
    "Москва": [("Москва Центр", "ул. Складская, 1", False, 300, 2.5, True),
               ("Москва Север", "ул. Складская, 2", True, 3000, 13.6, True),
               ("Москва Юг", "ул. Складская, 3", False, 3000, 13.6, True)],
    "Санкт-Петербург": [("Санкт-Петербург", "ул. Складская, 1", True, 3000, 13.6, True)],
    "Брянск": [("Брянск", "ул. Складская, 1", True, 1500, 6.0, True)],
    "Калуга": [("Калуга", "ул. Складская, 1", True, 1500, 6.0, True)],
    "Тверь": [("Тверь", "ул. Складская, 1", True, 1500, 6.0, True)],
    "Воронеж": [("Воронеж", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Нижний Новгород": [("Нижний Новгород", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Казань": [("Казань", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Краснодар": [("Краснодар", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Ростов-на-Дону": [("Ростов-на-Дону", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Екатеринбург": [("Екатеринбург", "ул. Складская, 1", True, 2000, 12.0, True)],
    "Новосибирск": [("Новосибирск", "ул. Складская, 1", True, 2000, 12.0, True)],
}
TERMINALS = {}
for _city, _list in DELLIN_TERMINALS.items():
    for _t in _list:
        TERMINALS[str(100 + len(TERMINALS))] = (_city,) + _t


def dellin_error(status, *details):
    return status, {"metadata": {"status": status},
                    "errors": [{"detail": d} for d in details]}


def dellin_key_error(body):
    key = body.get("appkey") if isinstance(body, dict) else None
    if not key:
        return dellin_error(401, "Не передан ключ приложения (appkey)")
    if key != DELLIN_APPKEY:
        return dellin_error(401, "Ключ приложения недействителен")
    return None


def dellin_terminals(body):
    search = str(body.get("search") or "").strip()
    direction = body.get("direction")
    if not search:
        return dellin_error(400, "Не задана строка поиска (search)")
    if direction not in ("derival", "arrival"):
        return dellin_error(400, "Параметр direction должен быть derival или arrival")
    names = {c[0] for c in find_cities(search)}
    found = [(tid, t) for tid, t in TERMINALS.items() if t[0] in names and (direction == "derival" or t[6])]
    if not found:
        return dellin_error(404, f"Терминалы по запросу «{search}» не найдены")
    dims = body.get("maxCargoDimensions") or {}
    weight = num(dims.get("weight")) or 0.0
    side = max(num(dims.get(k)) or 0.0 for k in ("length", "width", "height"))
    fitting = [(tid, t) for tid, t in found if weight <= t[4] and side <= t[5]]
    if not fitting:
        return dellin_error(404, f"В городе {search} нет терминала, принимающего груз таких габаритов")
    return 200, {"metadata": {"status": 200},
                 "terminals": [{"id": tid, "name": t[1], "address": t[2], "city": t[0], "default": t[3]}
                               for tid, t in fitting]}


def dellin_calculator(body):
    delivery = body.get("delivery") or {}
    derival = delivery.get("derival") or {}
    arrival = delivery.get("arrival") or {}
    cargo = body.get("cargo") or {}
    errors = []
    origin = TERMINALS.get(str(derival.get("terminalID")))
    target = TERMINALS.get(str(arrival.get("terminalID")))
    if origin is None:
        errors.append(f"Терминал отправки {derival.get('terminalID')} не найден")
    if target is None:
        errors.append(f"Терминал получения {arrival.get('terminalID')} не найден")
    try:
        produce = date.fromisoformat(str(derival.get("produceDate")))
        if produce < date.today():
            errors.append("Дата отправки не может быть раньше сегодняшней")
        elif produce.weekday() >= 5:
            errors.append("В выходные терминалы не принимают груз")
    except ValueError:
        produce = None
        errors.append("Дата отправки (produceDate) должна быть в формате ГГГГ-ММ-ДД")
    quantity = num(cargo.get("quantity"))
    values = {k: positive(cargo.get(k)) for k in ("length", "width", "height", "weight", "totalVolume", "totalWeight")}
    if quantity is None or quantity < 1 or quantity != int(quantity):
        errors.append("Количество мест (quantity) должно быть целым числом от 1")
    errors += [f"Параметр груза {k} должен быть больше нуля" for k, v in values.items() if v is None]
    if not errors and origin and values["weight"] > min(origin[4], target[4]):
        errors.append("Вес места превышает допустимый для выбранных терминалов")
    if errors:
        return dellin_error(400, *errors)

    distance = distance_km(city_named(origin[0]), city_named(target[0]))
    chargeable = max(values["totalWeight"], values["totalVolume"] * 200)
    intercity = round(max(900.0, chargeable * (2.0 + distance * 0.012)), 2)
    stated = num((cargo.get("insurance") or {}).get("statedValue")) or 0.0
    insurance = round(max(30.0, stated * 0.0015), 2) if stated > 0 else 0.0
    term = 1 + math.ceil(distance / 600)
    arrive = produce + timedelta(days=term)
    return 200, {"metadata": {"status": 200},
                 "data": {"price": round(intercity + insurance, 2), "intercity": intercity, "insurance": insurance,
                          "deliveryTerm": term,
                          "orderDates": {"arrivalToOspReceiver": f"{arrive} 12:00:00",
                                         "giveoutFromOspReceiver": f"{arrive + timedelta(days=1)} 09:00:00"}}}


def dellin(req):
    body = req.json()
    if req.method != "POST" or not isinstance(body, dict):
        return dellin_error(400, "Ожидается POST с телом JSON")
    failure = dellin_key_error(body)
    if failure:
        return failure
    if req.path == "/v1/public/request_terminals.json":
        return dellin_terminals(body)
    return dellin_calculator(body)


# ---------------------------------------------------------------- capi.tk-kit.com

def kit_city(code):
    return next((c for c in CITIES if c[4] == str(code)), None)


def kit_search(body):
    title = str(body.get("title") or "").strip()
    if not title:
        return 422, {"message": "Не указано название города (title)"}
    found = find_cities(title)
    if not found:
        return 404, {"message": f"Город «{title}» не найден"}
    return 200, [{"code": c[4], "title": c[0]} for c in found]


def kit_calculate(body):
    origin = kit_city(body.get("city_pickup_code"))
    target = kit_city(body.get("city_delivery_code"))
    if origin is None or target is None:
        return 422, {"message": "Неизвестный код города отправления или назначения"}
    if "RUB" not in (body.get("currency_code") or []):
        return 422, {"message": "Поддерживается только валюта RUB"}
    places = body.get("places")
    if not isinstance(places, list) or not places:
        return 422, {"message": "Не переданы места груза (places)"}
    chargeable = 0.0
    for place in places:
        size = [positive(place.get(k)) for k in ("height", "width", "length", "weight", "volume")]
        count = num(place.get("count_place"))
        if None in size or count is None or count < 1:
            return 422, {"message": "Размеры, вес, объём и число мест должны быть больше нуля"}
        if size[3] > 1500:
            return 422, {"message": "Вес одного места не может превышать 1500 кг"}
        chargeable += max(size[3], size[4] * 250) * count
    distance = distance_km(origin, target)
    transport = round(max(700.0, chargeable * (1.8 + distance * 0.01)), 2)
    declared = num(body.get("declared_price")) or 0.0
    insurance = round(max(50.0, declared * 0.002), 2) if str(body.get("insurance")) == "1" else 0.0
    days = 1 + math.ceil(distance / 550)

    detail = [{"name": "Перевозка", "price": transport}]
    if insurance:
        detail.append({"name": "Страхование груза", "price": insurance})
    return 200, {"standart": {"cost": round(transport + insurance, 2), "time": days, "detail": detail}}


def kit(req):
    auth = req.headers.get("Authorization") or ""
    if not auth.startswith("Bearer ") or not auth[7:].strip():
        return 401, {"message": "Требуется авторизация: передайте Bearer-токен"}
    if auth[7:].strip() != KIT_TOKEN:
        return 401, {"message": "Токен недействителен"}
    body = req.json()
    if req.method != "POST" or not isinstance(body, dict):
        return 400, {"message": "Ожидается POST с телом JSON"}
    if req.path == "/1.1/tdd/search/by-name":
        return kit_search(body)
    return kit_calculate(body)


# ---------------------------------------------------------------- api.jde.ru

def jde(req):
    def arg(name):
        return ((req.query.get(name) or [""])[0]).strip()

    def failure(message):
        return 200, {"result": "0", "services": [{"error": message}]}

    # The client sends the origin as "from" and the destination as the one unnamed parameter.
    origin_name, target_name = arg("from"), arg("")
    if not origin_name or not target_name:
        return failure("Не указан пункт отправления или назначения")
    origin, target = find_cities(origin_name), find_cities(target_name)
    if not origin:
        return failure(f"Пункт отправления «{origin_name}» не найден")
    if not target:
        return failure(f"Пункт назначения «{target_name}» не найден")
    weight, volume = positive(arg("weight")), positive(arg("volume"))
    if weight is None or volume is None:
        return failure("Вес и объём груза должны быть больше нуля")
    if weight > 20000 or volume > 80:
        return failure("Груз превышает вместимость одного автомобиля")
    distance = distance_km(origin[0], target[0])
    price = max(600.0, max(weight, volume * 200) * (1.5 + distance * 0.011))
    mindays = 1 + math.ceil(distance / 700)
    return 200, {"result": "1", "price": f"{price:.2f}", "mindays": str(mindays), "maxdays": str(mindays + 2)}


# ---------------------------------------------------------------- pecom.ru, calc.pecom.ru

PEC_TOWNS = {str(1000 + 17 * i): c for i, c in enumerate(CITIES)}


def pec_towns():
    groups = {}
    for town_id, c in PEC_TOWNS.items():
        groups.setdefault(c[1], {})[town_id] = c[0]
    return 200, groups


def pec_calc(req):
    take = PEC_TOWNS.get((req.query.get("take[town]") or [""])[0])
    deliver = PEC_TOWNS.get((req.query.get("deliver[town]") or [""])[0])
    if take is None:
        return 200, {"error": "Не найден город отправления"}
    if deliver is None:
        return 200, {"error": "Не найден город получения"}
    places = [v for k, v in sorted(req.query.items()) if re.fullmatch(r"places\[\d+\]\[\]", k)]
    if not places:
        return 200, {"error": "Не указаны места груза"}
    chargeable, weight_total, count = 0.0, 0.0, 0
    for place in places:
        # length, width, height, volume, weight and two flags the client always sends as "0"
        values = [positive(v) for v in place[:5]]
        if len(place) != 7 or None in values:
            return 200, {"error": "Габариты, объём и вес места должны быть больше нуля"}
        if values[4] > 2000:
            return 200, {"error": "Вес места превышает 2000 кг"}
        chargeable += max(values[4], values[3] * 250)
        weight_total += values[4]
        count += 1
    distance = distance_km(take, deliver)
    auto = max(800.0, chargeable * (1.6 + distance * 0.0105))
    days = 1 + math.ceil(distance / 650)
    return 200, {
        "auto": ["Межтерминальная перевозка", f"{take[0]} — {deliver[0]}", round(auto, 2)],
        "ADD": ["Погрузо-разгрузочные работы", f"{count} мест", round(40 * count + 0.5 * weight_total, 2)],
        "periods": f"Количество суток в пути: {days}-{days + 1}",
    }


def handle(req):
    host = req.host.split(":")[0].lower()
    if host == "api.dellin.ru" and req.path in ("/v1/public/request_terminals.json", "/v2/calculator.json"):
        return dellin(req)
    if host == "capi.tk-kit.com" and req.path in ("/1.1/tdd/search/by-name", "/2.0/order/calculate"):
        return kit(req)
    if host == "api.jde.ru" and req.path == "/vD/calculator/price" and req.method == "GET":
        return jde(req)
    if host == "pecom.ru" and req.path == "/ru/calc/towns.php" and req.method == "GET":
        return pec_towns()
    if host == "calc.pecom.ru" and req.path == "/bitrix/components/pecom/calc/ajax.php" and req.method == "GET":
        return pec_calc(req)
    return 404, {"error": "Not found"}
