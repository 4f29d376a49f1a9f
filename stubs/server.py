"""Stand-in for the app's backend: details, history pages, download counts, images and files,
from data.json beside it. Start: python3 stubs/server.py"""
import json, os, re, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json")))
FILE = bytes(range(256)) * 50000  # byte i of every file is i % 256
counts = {}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json", *headers):
        self.send_response(code)
        for header in (("Content-Type", kind), ("Content-Length", len(body))) + headers:
            self.send_header(*header)
        self.end_headers()
        for pos in range(0, len(body), 65536):  # files go at about 0.4 MB/s a connection
            self.wfile.write(body[pos:pos + 65536])
            time.sleep(0.15 if headers else 0)

    def reply(self, obj, code=200):
        self.send(code, json.dumps(obj).replace("$BASE", "http://" + self.headers["Host"]).encode())

    def do_GET(self):
        m = re.fullmatch(r"/app/(\w+)(/history\?page=(\d+))?", self.path)
        app = DATA["apps"].get(m[1]) if m else None
        kind, name = self.path.split("/")[1:3] if self.path.count("/") == 2 else ("", "")
        if app and m[3]:
            page, size, rows = int(m[3]), DATA["pageSize"], app["history"]
            self.reply({"apps": rows[(page - 1) * size:page * size], "has": page * size < len(rows)})
        elif app:
            self.reply({"app": {"summary": app["summary"], "screenshot": app["screenshot"]}})
        elif kind == "count":
            self.reply({"count": counts.get(name, 0)})
        elif kind == "img" and name in os.listdir(os.path.join(HERE, "img")):
            self.send(200, open(os.path.join(HERE, "img", name), "rb").read(), "image/png")
        elif kind == "files" and name in DATA["files"]:
            size = DATA["files"][name]
            start, end = re.match(r"(?:bytes=(\d+)-(\d*))?", self.headers.get("Range", "")).groups()
            start, end = int(start or 0), int(end or size - 1)
            self.send(206 if "Range" in self.headers else 200, FILE[start:end + 1], "application/octet-stream",
                      ("Content-Range", f"bytes {start}-{end}/{size}"))
        else:
            self.reply({}, 404)

    def do_POST(self):  # counts a download: /count/<pkgId>
        pkg = self.path.split("/")[-1]
        counts[pkg] = counts.get(pkg, 0) + 1
        self.reply({"count": counts[pkg]})


ThreadingHTTPServer(("localhost", 8765), Handler).serve_forever()
