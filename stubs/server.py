"""Stand-in for the school-van parent app's web API, S3 and Cognito, for running and testing here.

Usage: python3 stubs/server.py PORT DATAFILE WORKDIR

Serves HTTPS on 127.0.0.1:PORT with a self-signed certificate (WORKDIR/cert.pem) and writes
WORKDIR/regions.xml, an AWS Android SDK region override pointing ap-south-1's s3 and
cognito-identity at this server. DATAFILE (JSON: parents, students, vans, adverts, notifications)
is read on every request and written back when a call changes it; pass a copy, not sample.json.
Uploaded objects go to WORKDIR/s3/BUCKET/KEY. Prints "ready" once listening.
"""
import hashlib
import json
import mimetypes
import os
import secrets
import ssl
import subprocess
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PORT, DATAFILE, WORKDIR = int(sys.argv[1]), sys.argv[2], os.path.abspath(sys.argv[3])
BASE = "https://127.0.0.1:%d" % PORT
FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
S3DIR = os.path.join(WORKDIR, "s3")
LOCK = threading.Lock()


def load():
    with open(DATAFILE, encoding="utf-8") as f:
        return json.load(f)


def save(db):
    tmp = DATAFILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(db, f, indent=1)
    os.replace(tmp, DATAFILE)


def link(v):
    """Server-relative image paths ("/files/x.png") become absolute URLs on this server."""
    return BASE + v if isinstance(v, str) and v.startswith("/") else v


def ok(**kw):
    return dict(status="1", **kw)


def err(message):
    return {"status": "0", "message": message}


def api(db, method, path, form, token):
    """Returns (reply, changed). reply is a dict or list to send as JSON."""
    if (method, path) == ("POST", "parents/verify_otp"):
        p = next((p for p in db["parents"] if p["mobile_no"] == form.get("mobile_no")), None)
        if p is None:
            return err("Mobile number not registered"), False
        if not form.get("otp") or p["otp"] != form.get("otp"):
            return err("Invalid OTP"), False
        tok = secrets.token_hex(16)
        p.setdefault("tokens", []).append(tok)
        data = {k: v for k, v in p.items() if k not in ("otp", "tokens")}
        return ok(data=json.dumps(data), token=tok, user_id=str(p["id"])), True
    parent = next((p for p in db["parents"] if token and token in p.get("tokens", [])), None)
    if parent is None:
        return err("Invalid token"), False
    pid = str(parent["id"])
    mine = [s for s in db["students"] if str(s["parent_id"]) == pid]
    parts = path.split("/")
    if len(parts) == 3 and parts[0] == "student" and method == "GET":
        path, sid = "student/" + parts[1], parts[2]
    else:
        sid = form.get("student_id")
    child = next((s for s in mine if str(s["id"]) == sid), None)
    if (method, path) == ("POST", "parents/update_gcm_id"):
        parent["gcm_key"] = form.get("gcm_key", "")
        return ok(message="GCM key updated"), True
    if (method, path) == ("GET", "parents/student_list"):
        keys = ("id", "first_name", "last_name", "standard", "division")
        return ok(data=[dict({k: s[k] for k in keys}, image=link(s.get("image", ""))) for s in mine]), False
    if path in ("student/dashboard", "student/attendant_number", "student/bus_location", "student/update_image"):
        if child is None:
            return err("Student not found"), False
        if path == "student/dashboard":
            keys = ("type", "title", "description", "url", "redirect_url")
            ads = [a for a in db.get("adverts", []) if str(a["student_id"]) == sid]
            return [dict({k: a.get(k, "") for k in keys}, url=link(a.get("url", ""))) for a in ads], False
        if path == "student/attendant_number":
            return ok(data={"contact_no": child.get("attendant_no") or ""}), False
        if path == "student/bus_location":
            van = next((v for v in db["vans"] if str(v["id"]) == str(child.get("van_id"))), None)
            if van is None:
                return err("No van assigned"), False
            return ok(data={k: str(van[k]) for k in ("id", "vehicle_identifier", "latitude", "longitude")}), False
        if method == "POST":  # student/update_image
            child["image"] = form.get("image", "")
            return ok(message="Image updated"), True
    notes = [n for n in db.get("notifications", []) if str(n["parent_id"]) == pid]
    if (method, path) == ("POST", "notification/lists"):
        notes.sort(key=lambda n: int(n["time"]), reverse=True)
        keys = ("notification_id", "name", "message")
        return ok(data=[dict({k: str(n[k]) for k in keys}, image=link(n.get("image", "")),
                             time=str(int(n["time"])), is_read=str(n.get("is_read", "0"))) for n in notes]), False
    if (method, path) == ("POST", "notification/unread"):
        return ok(data={"count": str(sum(1 for n in notes if str(n.get("is_read")) != "1"))}), False
    if (method, path) == ("POST", "notification/mark_read"):
        n = next((n for n in notes if str(n["notification_id"]) == form.get("notification_id")), None)
        if n is None:
            return err("Notification not found"), False
        n["is_read"] = "1"
        return ok(message="Marked as read"), True
    return err("Unknown call %s %s" % (method, path)), False


def cognito(target, req):
    if target == "AWSCognitoIdentityService.GetId":
        return 200, {"IdentityId": "ap-south-1:" + str(uuid.uuid4())}
    if target == "AWSCognitoIdentityService.GetCredentialsForIdentity":
        if not req.get("IdentityId"):
            return 400, {"__type": "InvalidParameterException", "message": "IdentityId is required"}
        creds = {"AccessKeyId": "ASIA" + secrets.token_hex(8).upper(), "SecretKey": secrets.token_urlsafe(30),
                 "SessionToken": secrets.token_urlsafe(60), "Expiration": int(time.time()) + 3600}
        return 200, {"IdentityId": req["IdentityId"], "Credentials": creds}
    return 400, {"__type": "UnknownOperationException", "message": "Unknown target %s" % target}


def unchunk(body):
    """Decodes an aws-chunked body: hexsize;chunk-signature=...\\r\\n<data>\\r\\n ... 0-size chunk."""
    out, pos = bytearray(), 0
    while True:
        eol = body.index(b"\r\n", pos)
        size = int(body[pos:eol].split(b";")[0], 16)
        start = eol + 2
        if body[start + size:start + size + 2] != b"\r\n":
            raise ValueError("bad chunk framing")
        out += body[start:start + size]
        pos = start + size + 2
        if size == 0:
            return bytes(out)


def inside(root, rel):
    """Path of rel under root, or None if it would leave root."""
    p = os.path.realpath(os.path.join(root, rel))
    return p if p.startswith(os.path.realpath(root) + os.sep) else None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        self.request.settimeout(60)
        self.request.do_handshake()  # in the request thread, so one slow client cannot block accept
        super().setup()

    def log_message(self, *args):
        pass

    def reply(self, code, body=b"", ctype="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        if body:
            self.send_header("Content-Type", ctype)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def call_api(self, method, path, raw):
        form = {k: v[0] for k, v in parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}
        with LOCK:
            db = load()
            out, changed = api(db, method, path, form, self.headers.get("token", ""))
            if changed:
                save(db)
        self.reply(200, out)

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        if path.startswith("/files/"):
            f = inside(FILES, os.path.basename(path))
        elif path.strip("/").split("/")[0] in ("parents", "student", "notification"):
            return self.call_api("GET", path.strip("/"), b"")
        else:
            f = inside(S3DIR, path.lstrip("/"))
        if not f or not os.path.isfile(f):
            return self.reply(404, {"message": "Not found: " + path})
        with open(f, "rb") as fh:
            data = fh.read()
        self.reply(200, data, mimetypes.guess_type(f)[0] or "application/octet-stream",
                   [("ETag", '"%s"' % hashlib.md5(data).hexdigest())])

    def do_POST(self):
        raw = self.body()
        target = self.headers.get("X-Amz-Target")
        if target:
            try:
                code, out = cognito(target, json.loads(raw or b"{}"))
            except ValueError:
                code, out = 400, {"__type": "SerializationException", "message": "Bad JSON body"}
            return self.reply(code, out, "application/x-amz-json-1.1")
        self.call_api("POST", urlsplit(self.path).path.strip("/"), raw)

    def do_PUT(self):
        raw = self.body()
        path = unquote(urlsplit(self.path).path).lstrip("/")
        f = inside(S3DIR, path) if "/" in path.strip("/") else None
        if not f:
            return self.reply(400, b"<Error><Code>InvalidRequest</Code></Error>", "application/xml")
        if self.headers.get("x-amz-content-sha256", "").startswith("STREAMING-"):
            try:
                raw = unchunk(raw)
            except ValueError:
                return self.reply(400, b"<Error><Code>IncompleteBody</Code></Error>", "application/xml")
        os.makedirs(os.path.dirname(f), exist_ok=True)
        with open(f, "wb") as fh:
            fh.write(raw)
        self.reply(200, headers=[("ETag", '"%s"' % hashlib.md5(raw).hexdigest())])


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def get_request(self):
        sock, addr = self.socket.accept()
        return CTX.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)  # dropped connections are normal, bugs are not


def main():
    global CTX
    os.makedirs(WORKDIR, exist_ok=True)
    key, cert = os.path.join(WORKDIR, "key.pem"), os.path.join(WORKDIR, "cert.pem")
    r = subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "2", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1"],
                       capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("openssl failed: " + r.stderr)
    ep = ("<Endpoint><ServiceName>%s</ServiceName><Http>false</Http><Https>true</Https>"
          "<Hostname>127.0.0.1:%d</Hostname></Endpoint>")
    with open(os.path.join(WORKDIR, "regions.xml"), "w") as f:
        f.write("<XmlFile><Regions><Region><Name>ap-south-1</Name>%s%s</Region></Regions></XmlFile>\n"
                % (ep % ("s3", PORT), ep % ("cognito-identity", PORT)))
    CTX = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CTX.load_cert_chain(cert, key)
    server = Server(("127.0.0.1", PORT), Handler)
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
