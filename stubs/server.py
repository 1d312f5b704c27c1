#!/usr/bin/env python3
"""Stand-in servers for the outside services that the app calls (not the real services).

One HTTPS server on 127.0.0.1:443 answers every stub host name, with a certificate made at start
(stubs/run/), and routes each request by its Host to a module of this folder:
  site.example                                          -> site.py      (the shop's site)
  floor-shop.example                                    -> ordermail.py (order and callback mail)
  api.dellin.ru, capi.tk-kit.com, api.jde.ru,
  pecom.ru, calc.pecom.ru                               -> carriers.py  (the carriers' APIs)
One plain HTTP server on 127.0.0.1:8480 is the admin panel's server               -> admin.py
The JVM reaches the names through stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate
through stubs/run/truststore.p12 (-Djavax.net.ssl.trustStore, password stubs-trust).
Run as root (port 443): python3 stubs/server.py
"""
import warnings
warnings.simplefilter("ignore", DeprecationWarning)
import cgi  # noqa: E402  (multipart forms; the machines' Python is 3.11)
import http.server
import importlib
import importlib.util
import io
import json
import os
import socketserver
import ssl
import subprocess
import sys
import threading
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
sys.path.insert(0, HERE)

ROUTES = {
    "site.example": "site",
    "account.example": "site",
    "floor-shop.example": "ordermail",
    "api.dellin.ru": "carriers",
    "capi.tk-kit.com": "carriers",
    "api.jde.ru": "carriers",
    "pecom.ru": "carriers",
    "calc.pecom.ru": "carriers",
}
ADMIN_PORT = 8480
LOCK = threading.Lock()
MODULES = {}


def module(name):
    """Loads stubs/NAME.py by its path (site.py would otherwise be Python's own site module)."""
    if name not in MODULES:
        spec = importlib.util.spec_from_file_location("stub_" + name, os.path.join(HERE, name + ".py"))
        MODULES[name] = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(MODULES[name])
    return MODULES[name]


class Request:
    def __init__(self, handler, host):
        parsed = urllib.parse.urlsplit(handler.path)
        self.method = handler.command
        self.host = host
        self.client_ip = handler.client_address[0]
        self.path = parsed.path
        self.query = urllib.parse.parse_qs(parsed.query, keep_blank_values=True)
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self._fields = None

    def _parse(self):
        if self._fields is None:
            self._fields, self._files = {}, {}
            kind = self.headers.get("Content-Type", "")
            if kind.startswith("multipart/form-data"):
                form = cgi.FieldStorage(fp=io.BytesIO(self.body), environ={
                    "REQUEST_METHOD": "POST", "CONTENT_TYPE": kind, "CONTENT_LENGTH": str(len(self.body))})
                for item in form.list or []:
                    if item.filename is not None:
                        self._files.setdefault(item.name, []).append((item.filename, item.value))
                    else:
                        self._fields[item.name] = item.value
            elif kind.startswith("application/x-www-form-urlencoded"):
                for key, values in urllib.parse.parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items():
                    self._fields[key] = values[-1]
        return self._fields

    def form(self):
        return self._parse()

    def files(self):
        self._parse()
        return self._files

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8")) if self.body else None
        except ValueError:
            return None


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    admin = False

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))

    def serve(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        name = "admin" if self.admin else ROUTES.get(host)
        request = Request(self, host)
        if name is None:
            return self.reply(404, {"error": "unknown host " + host})
        try:
            with LOCK:
                answer = module(name).handle(request)
        except Exception as error:  # a stub's own fault is a 500, as a real server's would be
            import traceback
            traceback.print_exc()
            answer = (500, {"error": str(error)})
        self.reply(*answer)

    def reply(self, status, body, headers=None):
        headers = dict(headers or {})
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
            headers.setdefault("Content-Type", "application/json; charset=utf-8")
        elif isinstance(body, str):
            body = body.encode("utf-8")
            headers.setdefault("Content-Type", "text/plain; charset=utf-8")
        body = body or b""
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = serve


class AdminHandler(Handler):
    admin = True


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def certificate():
    """Makes a key, a certificate for every stub host and the JVM's trust store, once per run folder."""
    os.makedirs(RUN, exist_ok=True)
    cert, key, store = (os.path.join(RUN, name) for name in ("stubs.crt", "stubs.key", "truststore.p12"))
    if not os.path.exists(store):
        names = ",".join("DNS:" + name for name in ROUTES)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=stubs", "-addext", "subjectAltName=" + names,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        keytool = os.path.join(os.environ.get("JAVA_HOME", "/usr"), "bin", "keytool")
        subprocess.run([keytool if os.path.exists(keytool) else "keytool", "-importcert", "-noprompt",
                        "-alias", "stubs", "-file", cert, "-keystore", store, "-storetype", "PKCS12",
                        "-storepass", "stubs-trust"], check=True, capture_output=True)
    return cert, key


def main():
    cert, key = certificate()
    secure = Server(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    admin = Server(("127.0.0.1", ADMIN_PORT), AdminHandler)
    threading.Thread(target=admin.serve_forever, daemon=True).start()
    print("stubs: https://127.0.0.1:443 (%s), http://127.0.0.1:%d (admin)" % (", ".join(ROUTES), ADMIN_PORT), flush=True)
    secure.serve_forever()


if __name__ == "__main__":
    main()
