#!/usr/bin/env python3
"""Stand-in for the PATU DIALER bootstrap service, for running and testing the app on this machine.

Serves GET /api/patu-dialer/bootstrap?code=<service code>&app_version=<x.y.z> from
bootstrap_data.json (next to this file), in the wire format of data/BootstrapResponse.kt.
Usage: python3 stubs/bootstrap_stub.py PORT   (binds 127.0.0.1 only)
"""
import json
import os
import re
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "bootstrap_data.json")
PATH = "/api/patu-dialer/bootstrap"


def squash(code):
    return re.sub(r"\s+", "", code or "")


def version_key(version):
    """"1.10.2" -> [1, 10, 2]; each part's leading digits count, anything else counts as 0."""
    parts = []
    for part in version.strip().split("."):
        m = re.match(r"\d+", part)
        parts.append(int(m.group()) if m else 0)
    return parts


def older_than(version, minimum):
    """True when version < minimum; a missing or blank version always counts as older."""
    if not version or not version.strip():
        return True
    a, b = version_key(version), version_key(minimum)
    width = max(len(a), len(b))
    return a + [0] * (width - len(a)) < b + [0] * (width - len(b))


def build_response(entry, app_version):
    min_version = entry.get("min_app_version", "1.0.0")
    return {
        "enabled": entry.get("enabled", True),
        "protocol_version": 1,
        "min_app_version": min_version,
        "app_version": app_version,
        "update_required": older_than(app_version, min_version),
        "download_url": entry.get("download_url"),
        "providers": entry.get("providers", []),
        "code": entry["code"],
        "support": entry["support"],
        "gateways": entry.get("gateways", []),
        "catalog_version": entry.get("catalog_version", ""),
        "networks": entry.get("networks", []),
        "data_bundles": entry.get("data_bundles", []),
        "waec_products": entry.get("waec_products", []),
        "server_time": datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z"),
    }


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        payload = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != PATH:
            return self.send_json(404, {"error": "not_found", "message": "No such path: " + url.path})
        query = parse_qs(url.query, keep_blank_values=True)
        code = squash(query.get("code", [""])[0])
        app_version = query.get("app_version", [None])[0]
        with open(DATA_FILE, encoding="utf-8") as f:  # re-read each time, so edits apply at once
            data = json.load(f)
        entry = next((v for k, v in data.items() if squash(k) == code), None) if code else None
        if entry is None:
            return self.send_json(404, {"error": "unknown_code", "message": "Unknown service code: " + code})
        self.send_json(200, build_response(entry, app_version))


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: python3 bootstrap_stub.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("bootstrap stub listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
