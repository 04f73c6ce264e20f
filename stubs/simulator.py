"""
Stand-in for the outside device simulator service that SimulatorClient calls, which cannot be had
here. It knows one group key, demo-group-key, for household hh-03, and keeps that household's
devices in memory: GET /sim/v1/devices lists them and POST /sim/v1/devices/{id}/commands switches
a lamp, answering a repeated requestId with its first answer. Standard library only.

    python3 stubs/simulator.py [port]     # listens on localhost:8090 unless a port is given
"""
import copy
import json
import re
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GROUP_KEY = "demo-group-key"
HOUSEHOLD = "hh-03"


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def device(id, type, online, state):
    return {"id": id, "type": type, "online": online, "state": state, "stateUpdatedAt": now()}


# The ids and types of demo-data.sql's current household, but lamp-spare, left out so that the
# service shows it UNAVAILABLE. lamp-balcony is offline.
DEVICES = {d["id"]: d for d in [
    device("lamp-living", "LAMP", True, {"power": True}),
    device("lamp-balcony", "LAMP", False, {"power": False}),
    device("lamp-bedside", "LAMP", True, {"power": False}),
    device("sensor-bedroom", "SENSOR", True, {"temperature": 22.5, "humidity": 45}),
]}
# requestId -> (device id, power, first answer), for accepted commands.
ANSWERED = {}
LOCK = threading.Lock()
COMMAND_PATH = re.compile(r"^/sim/v1/devices/([^/]+)/commands$")


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, code, data=None):
        body = json.dumps({"code": code, "data": data}, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        if self.headers.get("X-Group-Key") == GROUP_KEY:
            return True
        self.answer(401, "UNAUTHORIZED")
        return False

    def do_GET(self):
        if not self.authorized():
            return
        if self.path != "/sim/v1/devices":
            return self.answer(404, "NOT_FOUND")
        with LOCK:
            devices = copy.deepcopy(list(DEVICES.values()))
        self.answer(200, "OK", {"householdId": HOUSEHOLD, "devices": devices})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not self.authorized():
            return
        match = COMMAND_PATH.match(self.path)
        if not match or match.group(1) not in DEVICES:
            return self.answer(404, "DEVICE_NOT_FOUND")
        id = match.group(1)
        try:
            command = json.loads(body)
        except ValueError:
            command = None
        if (not isinstance(command, dict) or set(command) != {"requestId", "values"}
                or not isinstance(command["requestId"], str)
                or not isinstance(command["values"], dict) or set(command["values"]) != {"power"}
                or not isinstance(command["values"]["power"], bool)):
            return self.answer(400, "INVALID_ARGUMENT")
        request_id, power = command["requestId"], command["values"]["power"]
        with LOCK:
            if request_id in ANSWERED:
                first = ANSWERED[request_id]
                if first[:2] == (id, power):
                    return self.answer(200, "OK", first[2])
                return self.answer(409, "REQUEST_ID_CONFLICT")
            target = DEVICES[id]
            if target["type"] != "LAMP":
                return self.answer(400, "INVALID_ARGUMENT")
            if not target["online"]:
                return self.answer(409, "DEVICE_OFFLINE")
            target["state"] = {"power": power}
            target["stateUpdatedAt"] = now()
            data = {"accepted": True, "requestId": request_id, "device": copy.deepcopy(target)}
            ANSWERED[request_id] = (id, power, data)
        self.answer(200, "OK", data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print(f"simulator stand-in on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
