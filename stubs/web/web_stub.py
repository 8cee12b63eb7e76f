#!/usr/bin/env python3
"""Stand-in for the web services the app calls; not the real service.

A small HTTPS server on this machine (127.0.0.1) that takes the JSON POSTs the camera list,
camera sharing, motion push and friend memo screens send (through widget.ActionRequestTask and
ResponseRequestTask), keeps what they store in memory while it runs and answers from that state:

  https :51191  /Camera            GetCameras, SetCameraAuth, SetCameraName, DeleteCamera
                /camerauserright   GetSharedCameras, SetCameraUserRight, DeleteCameraUserRight
                /cameramaxshare    GetAddShareNumber
  https :51291  /cameras           a user's whole motion-push list
                /enablecameramotion one camera's motion push
  https :51190  /EventMessage      friend memos: Add, Update, Delete

Replies carry "Action" (echoed), "Response" ("OK" or "Fail") and, on failure, "Reason".

At start it makes a self-signed certificate for the services' host names (openssl) and a trust
store holding it (keytool) in --tls-dir (default stubs/web/tls/), for the test JVM's
javax.net.ssl.trustStore. The names reach this machine through /etc/hosts lines that
`--add-hosts` adds once (run as root). Prints "web stub ready" when it listens.

  python3 stubs/web/web_stub.py --add-hosts
  python3 stubs/web/web_stub.py
"""
import argparse
import datetime
import json
import os
import shutil
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST_NAMES = ["cameraauth.example", "camera-auth.example", "auth.service.example",
              "cameramotion.example", "cameramotion.examplecorp.example",
              "cms.example", "events.example", "messages.example"]
TRUST_PASSWORD = "changeit"
# The share list screen starts from 5 and adds the AddShareNumber it is given.
BASE_SHARE_LIMIT = 5
TIME_FORMAT = "%Y-%m-%d %H:%M"

lock = threading.Lock()
owners = {}   # CameraID -> UserName that bound it
users = {}    # UserName -> {"cameras": {CameraID: camera}, "shares": {ShareUserNumber: share}, "addShare": n}
motion = {}   # UserName -> {CameraUID: motion-push registration}
memos = {}    # (FromUserName, ToUserName, SerialNo) -> memo


def user(name):
    return users.setdefault(name, {"cameras": {}, "shares": {}, "addShare": 0})


def ok(action, **fields):
    reply = {"Action": action, "Response": "OK"}
    reply.update(fields)
    return reply


def fail(action, reason):
    return {"Action": action, "Response": "Fail", "Reason": reason}


def camera_entry(cid, cam, auth, notify, playback):
    return {"CameraID": cid, "CameraUID": cam["CameraUID"], "CameraName": cam["CameraName"],
            "CameraType": cam["CameraType"], "CameraAuth": auth,
            "EnableNotify": notify, "EnablePlayback": playback}


def cameras_of(name):
    """The user's own cameras (auth 1), then those shared with the user: auth 2 inside the share's
    time span, 0 outside it."""
    result = []
    for cid, cam in user(name)["cameras"].items():
        reg = motion.get(name, {}).get(cam["CameraUID"])
        result.append(camera_entry(cid, cam, 1, reg["EnableMotionNotify"] if reg else 0, 1))
    now = datetime.datetime.now().strftime(TIME_FORMAT)
    for owner, data in users.items():
        share = data["shares"].get(name)
        if owner == name or share is None:
            continue
        auth = 2 if share["StartTime"] <= now <= share["EndTime"] else 0
        for cid, right in share["cameras"].items():
            result.append(camera_entry(cid, data["cameras"][cid], auth,
                                       right["EnableNotify"], right["EnablePlayback"]))
    return result


def camera_service(req, action, name):
    cid = str(req.get("CameraID", ""))
    mine = user(name)["cameras"]
    if action == "GetCameras":
        return ok(action, Cameras=cameras_of(name))
    if action == "SetCameraAuth":
        if cid == "" or str(req.get("CameraUID", "")) == "":
            return fail(action, "no camera")
        if owners.get(cid, name) != name:
            return fail(action, "camera bound to another account")
        owners[cid] = name
        mine[cid] = {"CameraUID": str(req["CameraUID"]), "CameraName": str(req.get("CameraName", "")),
                     "CameraType": int(req.get("CameraType", 2)), "UpdateTime": str(req.get("UpdateTime", ""))}
        return ok(action, CameraID=cid)
    if action in ("SetCameraName", "DeleteCamera"):
        if cid not in mine:
            return fail(action, "no such camera")
        if action == "SetCameraName":
            mine[cid]["CameraName"] = str(req.get("CameraName", ""))
        else:
            del mine[cid]
            del owners[cid]
            for share in user(name)["shares"].values():
                share["cameras"].pop(cid, None)
        return ok(action, CameraID=cid)
    return fail(action, "unknown action")


def share_service(req, action, name):
    shares = user(name)["shares"]
    if action == "GetSharedCameras":
        mine = user(name)["cameras"]
        return ok(action, ShareUsers=[
            {"ShareUserNumber": number, "ShareUserNickName": s["ShareUserNickName"],
             "StartTime": s["StartTime"], "EndTime": s["EndTime"],
             "Cameras": [{"CameraID": cid, "CameraUID": mine[cid]["CameraUID"],
                          "CameraName": mine[cid]["CameraName"],
                          "EnableNotify": r["EnableNotify"], "EnablePlayback": r["EnablePlayback"]}
                         for cid, r in s["cameras"].items()]}
            for number, s in shares.items()])
    number = str(req.get("ShareUserNumber", ""))
    cameras = req.get("Cameras") or []
    if action == "SetCameraUserRight":
        if number == "" or number == name:
            return fail(action, "bad share account")
        try:
            start = datetime.datetime.strptime(req["StartTime"], TIME_FORMAT).strftime(TIME_FORMAT)
            end = datetime.datetime.strptime(req["EndTime"], TIME_FORMAT).strftime(TIME_FORMAT)
        except (KeyError, TypeError, ValueError):
            return fail(action, "bad time")
        if any(str(c.get("CameraID", "")) not in user(name)["cameras"] for c in cameras):
            return fail(action, "not your camera")
        if number not in shares and len(shares) >= BASE_SHARE_LIMIT + user(name)["addShare"]:
            return fail(action, "share limit reached")
        share = shares.setdefault(number, {"cameras": {}})
        share.update({"ShareUserNickName": str(req.get("ShareUserNickName", "")),
                      "StartTime": start, "EndTime": end})
        for c in cameras:
            share["cameras"][str(c["CameraID"])] = {"EnableNotify": int(c.get("EnableNotify", 0)),
                                                    "EnablePlayback": int(c.get("EnablePlayback", 0))}
        return ok(action)
    if action == "DeleteCameraUserRight":
        if number not in shares:
            return fail(action, "no such share account")
        if not cameras:
            del shares[number]
        for c in cameras:
            shares[number]["cameras"].pop(str(c.get("CameraID", "")), None)
        return ok(action)
    return fail(action, "unknown action")


def max_share_service(req, action, name):
    if action == "GetAddShareNumber":
        return ok(action, AddShareNumber=user(name)["addShare"])
    return fail(action, "unknown action")


def registration(req):
    return {key: req.get(key, "") for key in ("EnableMotionNotify", "MotionNotifyName", "AppDeviceToken",
                                               "AppOS", "AppName", "AppPage", "BoxID", "KitID",
                                               "CameraType", "UserRole")}


def notify_allowed(name, uid, enable):
    """A guest may switch motion push on only where the share gives the notify right."""
    if not enable:
        return True
    for owner, data in users.items():
        share = data["shares"].get(name)
        if owner != name and share is not None:
            for cid, right in share["cameras"].items():
                if data["cameras"][cid]["CameraUID"] == uid and not right["EnableNotify"]:
                    return False
    return True


def motion_list_service(req, action, name):
    regs = {}
    for entry in req.get("CameraList") or []:
        reg = registration(dict(req, **entry))
        reg["EnableMotionNotify"] = int(entry.get("EnableMotionNotify", 0) or 0)
        if not notify_allowed(name, str(entry.get("CameraUID", "")), reg["EnableMotionNotify"]):
            reg["EnableMotionNotify"] = 0
        regs[str(entry.get("CameraUID", ""))] = reg
    motion[name] = regs
    return ok(action)


def motion_enable_service(req, action, name):
    uid = str(req.get("CameraUID", ""))
    if uid == "":
        return fail(action, "no camera")
    reg = registration(req)
    reg["EnableMotionNotify"] = int(req.get("EnableMotionNotify", 0) or 0)
    if not notify_allowed(name, uid, reg["EnableMotionNotify"]):
        return fail(action, "no notify right")
    motion.setdefault(name, {})[uid] = reg
    return ok(action)


def memo_service(req, action, name):
    key = (name, str(req.get("ToUserName", "")), str(req.get("SerialNo", "")))
    if key[1] == "" or key[2] == "":
        return fail(action, "no memo")
    if action == "Delete":
        if memos.pop(key, None) is None:
            return fail(action, "no such memo")
        return ok(action)
    if action not in ("Add", "Update"):
        return fail(action, "unknown action")
    if (key in memos) != (action == "Update"):
        return fail(action, "memo exists" if action == "Add" else "no such memo")
    memos[key] = {k: req.get(k, "") for k in ("Message", "EventType", "ActionTime", "DelayTime",
                                               "EventTriggerMachineMasterID", "EventTriggerMachineSubID")}
    return ok(action)


class Handler(BaseHTTPRequestHandler):
    routes = {}  # path -> (service, name of the requesting user's field)

    def do_POST(self):
        route = self.routes.get(self.path.split("?")[0])
        if route is None:
            return self.answer(404, {"Response": "Fail", "Reason": "not found"})
        try:
            length = int(self.headers.get("Content-Length") or 0)
            req = json.loads(self.rfile.read(length).decode("utf-8"))
            if not isinstance(req, dict):
                raise ValueError("not an object")
        except ValueError:
            return self.answer(400, {"Response": "Fail", "Reason": "bad JSON"})
        service, user_field = route
        action = str(req.get("Action", ""))
        name = str(req.get(user_field, ""))
        with lock:
            reply = fail(action, "no user") if name == "" else service(req, action, name)
        self.answer(200, reply)

    def answer(self, status, reply):
        body = json.dumps(reply, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def make_tls(directory):
    """A fresh self-signed certificate for HOST_NAMES and a PKCS12 trust store holding it."""
    os.makedirs(directory, exist_ok=True)
    cert, key = os.path.join(directory, "cert.pem"), os.path.join(directory, "key.pem")
    store = os.path.join(directory, "truststore.p12")
    san = ",".join("DNS:" + n for n in HOST_NAMES)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=web-stub", "-addext", "subjectAltName=" + san,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    keytool = shutil.which("keytool") or os.path.join(os.environ.get("JAVA_HOME", ""), "bin", "keytool")
    subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "web-stub", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", TRUST_PASSWORD],
                   check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def add_hosts(path):
    """Maps each host name to 127.0.0.1 in the hosts file, once."""
    with open(path) as f:
        text = f.read()
    present = {tuple(line.split()[:2]) for line in text.splitlines() if len(line.split()) >= 2}
    missing = [n for n in HOST_NAMES if ("127.0.0.1", n) not in present]
    if missing:
        with open(path, "a") as f:
            f.write(("\n" if text and not text.endswith("\n") else "")
                    + "".join("127.0.0.1 %s\n" % n for n in missing))


def serve(port, routes):
    handler = type("Handler%d" % port, (Handler,), {"routes": routes})
    return ThreadingHTTPServer(("127.0.0.1", port), handler)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's web services.")
    parser.add_argument("--tls-dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "tls"))
    parser.add_argument("--add-hosts", action="store_true", help="add the host names to /etc/hosts and exit")
    args = parser.parse_args()
    if args.add_hosts:
        add_hosts("/etc/hosts")
        return
    servers = [serve(51191, {"/Camera": (camera_service, "UserName"),
                             "/camerauserright": (share_service, "UserName"),
                             "/cameramaxshare": (max_share_service, "UserName")}),
               serve(51291, {"/cameras": (motion_list_service, "UserName"),
                             "/enablecameramotion": (motion_enable_service, "UserName")}),
               serve(51190, {"/EventMessage": (memo_service, "FromUserName")})]
    # Made once the ports are bound, so a second copy stops before it replaces the trust store.
    context = make_tls(args.tls_dir)
    for server in servers:
        # The handshake runs in the request's thread, on its first read.
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("web stub ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    sys.exit(main())
