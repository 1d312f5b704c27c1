"""Stand-in of the shop's lead endpoint that delivery/OrderMailApi.kt posts to (served by stubs/server.py).

floor-shop.example  POST /api/v1/leads/calculation  multipart: the calculation's fields and the sketch
                                                    "attachment" (PNG)
                    POST /api/v1/leads/callback     multipart: "Имя", "Телефон"

A lead is checked (a phone with 7+ digits; a calculation also needs its city, cargo and a PNG sketch),
then stored in stubs/run/leads/<number>-<kind>/ as lead.txt (what the manager would read) with the
sketch beside it, and only then answered {"status": "sent"}.
"""

import os
import threading
import time

RUN_LEADS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run", "leads")
lock = threading.Lock()
counter = [0]


def store(kind, fields, files):
    with lock:
        os.makedirs(RUN_LEADS, exist_ok=True)
        counter[0] = max([counter[0]] + [int(n.split("-")[0]) for n in os.listdir(RUN_LEADS) if n.split("-")[0].isdigit()]) + 1
        number = counter[0]
        folder = os.path.join(RUN_LEADS, "%d-%s" % (number, kind))
        os.makedirs(folder)
    lines = ["Заявка №%d (%s), %s" % (number, "расчёт" if kind == "calculation" else "обратный звонок",
                                      time.strftime("%Y-%m-%d %H:%M:%S")), ""]
    lines += ["%s: %s" % (key, value) for key, value in fields.items()]
    for name, data in files:
        with open(os.path.join(folder, os.path.basename(name) or "attachment.png"), "wb") as out:
            out.write(data)
        lines.append("Вложение: %s (%d байт)" % (name, len(data)))
    with open(os.path.join(folder, "lead.txt"), "w", encoding="utf-8") as out:
        out.write("\n".join(lines) + "\n")
    return number


def handle(req):
    kind = req.path.rstrip("/").rsplit("/", 1)[-1]
    if req.method != "POST" or req.path.rstrip("/") not in ("/api/v1/leads/calculation", "/api/v1/leads/callback"):
        return 404, {"status": "error", "message": "Нет такого адреса."}
    fields = req.form()
    if sum(c.isdigit() for c in fields.get("Телефон", "")) < 7:
        return 422, {"status": "error", "message": "Проверьте номер телефона."}
    files = []
    if kind == "calculation":
        missing = [key for key in ("Город", "Покрытие", "К покупке", "Расчётный груз") if not fields.get(key)]
        files = req.files().get("attachment") or []
        if missing:
            return 422, {"status": "error", "message": "В заявке нет полей: %s." % ", ".join(missing)}
        if not files or not files[0][1].startswith(b"\x89PNG"):
            return 422, {"status": "error", "message": "К заявке не приложен эскиз раскладки."}
    number = store(kind, fields, files)
    return 200, {"status": "sent", "message": "Заявка №%d отправлена менеджеру. Мы перезвоним в рабочее время." % number}
