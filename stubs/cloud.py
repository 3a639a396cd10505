#!/usr/bin/env python3
"""Plain stand-in for the vendor's cloud server (the real one can't be had here).

It serves the HTTP API that the app's Biz classes call (login, app config,
version/update file, box list, box state, box areas), answering from the data
file cloud.json beside this script. Python 3 standard library only.

Run:  python3 stubs/cloud.py [--port 8090] [--host 127.0.0.1] [--data cloud.json]
Then point the app's root URL at http://HOST:PORT/ . Once bound it prints
"cloud stand-in listening on http://HOST:PORT/".
"""
import argparse
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = {}
TOKENS = {}   # token -> (account, expiry unix time)
LOCK = threading.Lock()


def account(name):
    return next((a for a in DATA.get("accounts", []) if a.get("username") == name), None)


class Handler(BaseHTTPRequestHandler):
    server_version = "CloudStandIn/1.0"

    def log_message(self, fmt, *args):
        pass

    def send(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data):
        self.send({"code": 0, "msg": "ok", "data": data})

    def not_found(self):
        self.send({"code": 404, "msg": "not found", "data": None}, 404)

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with LOCK:
            entry = TOKENS.get(token)
            if entry and entry[1] > time.time():
                return entry[0]
            TOKENS.pop(token, None)
        self.send({"code": 401, "msg": "token无效", "data": None}, 401)
        return None

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query)
        version = DATA.get("version", {})
        if path == "/app/config":
            return self.ok(DATA.get("appConf", {}))
        if path == "/app/version":
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            return self.ok({"number": int(version.get("number", 0)),
                            "msg": version.get("msg", ""),
                            "downloadUrl": "http://%s/files/%s" % (host, version.get("file", ""))})
        if path.startswith("/files/"):
            if not version.get("file") or unquote(path[len("/files/"):]) != version["file"]:
                return self.not_found()
            body = version.get("content", "").encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            return self.wfile.write(body)
        if path not in ("/box/list", "/box/state", "/box/areas"):
            return self.not_found()
        acct = self.authorized()
        if acct is None:
            return
        boxes = acct.get("boxes", [])
        if path == "/box/list":
            return self.ok([{"deviceNo": b["deviceNo"], "name": b["name"], "status": int(b["status"])}
                            for b in boxes])
        box = next((b for b in boxes if b["deviceNo"] == query.get("deviceNo", [""])[0]), None)
        if box is None:
            return self.send({"code": 404, "msg": "设备不存在", "data": None})
        self.ok(box.get("state", {}) if path == "/box/state" else box.get("areas", []))

    def do_POST(self):
        path = urlsplit(self.path).path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if path != "/system/passport/login":
            return self.not_found()
        try:
            body = json.loads(raw.decode("utf-8"))
            name, password = body["username"], body["password"]
            if not isinstance(name, str) or not isinstance(password, str):
                raise ValueError
        except (ValueError, KeyError, TypeError, UnicodeDecodeError):
            return self.send({"code": 400, "msg": "请求格式错误", "data": None})
        acct = account(name)
        if acct is None or acct.get("password") != password:
            return self.send({"code": 1001, "msg": "用户名或密码错误", "data": None})
        token, expire = secrets.token_hex(16), int(acct.get("expire", 604800))
        with LOCK:
            TOKENS[token] = (acct, time.time() + expire)
        self.ok({"token": token, "salt": secrets.token_hex(8), "secret": acct.get("secret", ""),
                 "ts": str(int(time.time())), "username": acct.get("mqttUser", ""),
                 "expire": expire})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the vendor's cloud server.")
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--data", default=os.path.join(here, "cloud.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    host, port = server.server_address[:2]
    print("cloud stand-in listening on http://%s:%d/" % (host, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
