#!/usr/bin/env python3
"""Stand-in for the NVD CVE API 2.0, written for this project (not NIST's server).

Answers GET <path>?cveId=CVE-YYYY-NNNN from a JSON data file given at start, in the NVD CVE API 2.0
response shape. A known id gives one result; a well-formed id missing from the data gives zero
results (totalResults 0, an empty vulnerabilities list), as NVD does for an unknown CVE; a missing
or malformed cveId, or any other path, gives 404 with a "message" header. The apiKey header is not
needed and is ignored.

Start:  python3 stubs/nvd/nvd_server.py --port 9103 --data stubs/nvd/cves.json [--path /rest/json/cves/2.0]

Data file: either an NVD API 2.0 response ({"vulnerabilities": [{"cve": {"id": ...}}, ...]}) or a
plain list of such {"cve": {...}} items.
"""
import argparse
import json
import re
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CVE_ID = re.compile(r"^CVE-\d{4}-\d{4,}$", re.IGNORECASE)


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    items = data.get("vulnerabilities", []) if isinstance(data, dict) else data
    cves = {}
    for item in items:
        cve_id = item["cve"]["id"]
        cves[cve_id.upper()] = item
    return cves


def make_handler(cves, path):
    class Handler(BaseHTTPRequestHandler):
        server_version = "nvd-stand-in/1.0"

        def do_GET(self):
            url = urlsplit(self.path)
            if url.path.rstrip("/") != path.rstrip("/"):
                return self.not_found("Unknown path")
            cve_id = (parse_qs(url.query).get("cveId") or [""])[0].strip()
            if not CVE_ID.match(cve_id):
                return self.not_found("Invalid cveId parameter")
            item = cves.get(cve_id.upper())
            found = [item] if item else []
            self.send_json({
                "resultsPerPage": len(found),
                "startIndex": 0,
                "totalResults": len(found),
                "format": "NVD_CVE",
                "version": "2.0",
                "timestamp": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3],
                "vulnerabilities": found,
            })

        def not_found(self, message):
            self.send_response(404)
            self.send_header("message", message)
            self.send_header("Content-Length", "0")
            self.end_headers()

        def send_json(self, body):
            raw = json.dumps(body).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=9103)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", required=True, help="JSON data file (see the top of this file)")
    parser.add_argument("--path", default="/rest/json/cves/2.0",
                        help="request path, the sca.clients.external.nvd.paths.v2 setting")
    args = parser.parse_args()
    cves = load(args.data)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(cves, args.path))
    print(f"NVD stand-in: {len(cves)} CVEs from {args.data}, GET http://{args.host}:{args.port}{args.path}?cveId=",
          file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
