#!/usr/bin/env python3
"""Stand-in for the SCA data API, written for this project (not the vendor's server).

Answers SCAr's data requests from a JSON data file given at start: fingerprints (files by SHA-256),
projects with their paged versions, dependencies of a project version (paged, with the versions
matching each semver expression computed from the data) and vulnerabilities. Requests need a SAM
bearer access token (checked for type and expiry; also for its signature when --signing-key is the
SAM stand-in's key). Over --rate-limit requests per --window seconds, it answers 429 with
Retry-After, as the real API does.

Start:  python3 stubs/scadata/scadata_server.py --port 9102 --data stubs/scadata/data.example.json
        [--signing-key KEY] [--page-size 20] [--rate-limit 20 --window 1]

Data file: {"projects": [{"name", "standardizedName"?, "description", "url", "homepage", "repository",
"repositoryType", "stars", "topics", "languages", "licenses", "versions": [{"name", "releaseDate"
(epoch ms or ISO date), "licenses", "vulnerabilities", "copyrights", "files": [sha256 or {"sha256"}],
"dependencies": [{"projectName", "semverExpression", "optional", "type"}]}]}],
"vulnerabilities": [{"name", "description", "published", "references", "cwes", "cvss2", "cvss3",
"score2", "score3", "severity"}]}
"""
import argparse
import base64
import hashlib
import hmac
import json
import math
import os
import re
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

# Paths as configured under sca.clients.sam.services.data in application-default.yml; paging links
# are relative to CONTEXT.
CONTEXT = "/api/v1"
FINGERPRINTS = CONTEXT + "/fingerprints"
PROJECTS = CONTEXT + "/projects"
PROJECT_VERSIONS = CONTEXT + "/projects/versions"
DEPENDENCIES = CONTEXT + "/dependencies"
DEPENDENCY_PAGES = CONTEXT + "/dependencies/pages"
VULNERABILITIES = CONTEXT + "/vulnerabilities"

MAX_KEYS = 20
PROJECT_FIELDS = ("name", "description", "url", "homepage", "repository", "repositoryType", "stars",
                  "topics", "languages", "licenses")


# -- data -----------------------------------------------------------------------------------------

def epoch_millis(value):
    if value is None or isinstance(value, (int, float)):
        return int(value or 0)
    parsed = datetime.fromisoformat(str(value).replace("Z", "+00:00"))
    if parsed.tzinfo is None:
        parsed = parsed.replace(tzinfo=timezone.utc)
    return int(parsed.timestamp() * 1000)


class Data:
    def __init__(self, path):
        with open(path, encoding="utf-8") as source:
            raw = json.load(source)
        self.projects = raw.get("projects", [])
        self.project_index = {p["name"]: i for i, p in enumerate(self.projects)}
        self.project_index_ci = {p["name"].lower(): i for i, p in enumerate(self.projects)}
        self.fingerprints = {}
        for project in self.projects:
            for version in project.get("versions", []):
                version["releaseDate"] = epoch_millis(version.get("releaseDate"))
                for entry in version.get("files", []):
                    sha = (entry if isinstance(entry, str) else entry["sha256"]).lower()
                    self.fingerprints[sha] = {
                        "sha256": sha,
                        "standardizedProjectName": project.get("standardizedName") or project["name"],
                        "project": {"name": project["name"], "version": version["name"]},
                    }
        self.vulnerabilities = {}
        for vulnerability in raw.get("vulnerabilities", []):
            vulnerability = dict(vulnerability)
            vulnerability["published"] = epoch_millis(vulnerability.get("published"))
            self.vulnerabilities[vulnerability["name"].upper()] = vulnerability

    def find_project(self, name):
        index = self.project_index.get(name)
        if index is None:
            index = self.project_index_ci.get((name or "").lower())
        return index

    def matching_versions(self, project_name, expression):
        index = self.find_project(project_name)
        if index is None:
            return []
        names = [v["name"] for v in self.projects[index].get("versions", []) if satisfies(v["name"], expression)]
        return sorted(names, key=version_key, reverse=True)


# -- versions and ranges (npm style: ^ ~ >= <= > < = x * || a - b; Maven style: [a,b) (,b] ...) ---

def version_key(text):
    text = (text or "").strip().lstrip("vV=")
    core, _, pre = text.partition("-")
    parts = []
    for piece in re.split(r"[.+]", core):
        parts.append((0, int(piece), "") if piece.isdigit() else (1, 0, piece))
    while len(parts) < 3:
        parts.append((0, 0, ""))
    # a release sorts after its pre-releases
    return parts, (1,) if not pre else (0, pre)


def compare(a, b):
    ka, kb = version_key(a), version_key(b)
    return (ka > kb) - (ka < kb)


def partial(text):
    """Fixed numeric components of a possibly partial version ("1.2", "1.x" -> [1, 2] / [1])."""
    fixed = []
    for piece in text.strip().lstrip("vV=").split("-")[0].split("."):
        if piece in ("", "x", "X", "*") or not piece.isdigit():
            break
        fixed.append(int(piece))
    return fixed


def bump(fixed, position):
    upper = fixed[:position + 1] if position < len(fixed) else list(fixed)
    upper[-1] += 1
    return ".".join(map(str, upper)) + "-0"


def comparator(version, op, operand):
    fixed = partial(operand)
    if op in ("", "=") and len(fixed) < 3 and not re.search(r"\d+\.\d+\.\d+", operand):
        if not fixed:
            return True
        return compare(version, ".".join(map(str, fixed))) >= 0 and compare(version, bump(fixed, len(fixed) - 1)) < 0
    if op == "^":
        position = next((i for i, n in enumerate(fixed) if n != 0), len(fixed) - 1)
        return compare(version, operand) >= 0 and compare(version, bump(fixed, min(position, 2))) < 0
    if op == "~":
        return compare(version, operand) >= 0 and compare(version, bump(fixed, 1 if len(fixed) > 1 else 0)) < 0
    result = compare(version, operand)
    return {"": result == 0, "=": result == 0, ">": result > 0, ">=": result >= 0,
            "<": result < 0, "<=": result <= 0}[op]


def satisfies(version, expression):
    expression = (expression or "").strip()
    if expression in ("", "*", "x", "X", "latest"):
        return True
    if expression[0] in "[(":
        return any(maven_range(version, r) for r in re.findall(r"[\[(][^\])]*[\])]", expression))
    for alternative in expression.split("||"):
        alternative = alternative.strip()
        hyphen = re.fullmatch(r"(\S+)\s+-\s+(\S+)", alternative)
        if hyphen:
            if compare(version, hyphen.group(1)) >= 0 and compare(version, hyphen.group(2)) <= 0:
                return True
            continue
        tokens = re.findall(r"(\^|~|>=|<=|>|<|=)?\s*([^\s^~<>=]+)", alternative)
        if tokens and all(comparator(version, op, operand) for op, operand in tokens):
            return True
    return False


def maven_range(version, text):
    low, _, high = text[1:-1].partition(",")
    if "," not in text:  # [1.0] exact
        return compare(version, low) == 0
    ok_low = not low.strip() or (compare(version, low) >= 0 if text[0] == "[" else compare(version, low) > 0)
    ok_high = not high.strip() or (compare(version, high) <= 0 if text[-1] == "]" else compare(version, high) < 0)
    return ok_low and ok_high


# -- tokens and rate limit --------------------------------------------------------------------------

def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def token_subject(token, key):
    """Account id of a valid, unexpired access token; None otherwise."""
    try:
        header, payload, signature = (token or "").split(".")
        claims = json.loads(b64url_decode(payload))
        if key is not None:
            expected = hmac.new(key, f"{header}.{payload}".encode(), hashlib.sha512).digest()
            if not hmac.compare_digest(expected, b64url_decode(signature)):
                return None
    except (ValueError, TypeError):
        return None
    if claims.get("type") != "access" or claims.get("exp", 0) <= time.time():
        return None
    return claims.get("id") or claims.get("sub")


class RateLimiter:
    def __init__(self, limit, window):
        self.limit, self.window = limit, window
        self.lock = threading.Lock()
        self.windows = {}

    def retry_after(self, client):
        """0 when the request may go on, else the seconds to wait until the window resets."""
        if self.limit <= 0:
            return 0
        now = time.time()
        with self.lock:
            start, count = self.windows.get(client, (now, 0))
            if now - start >= self.window:
                start, count = now, 0
            if count >= self.limit:
                return max(1, math.ceil(start + self.window - now))
            self.windows[client] = (start, count + 1)
            return 0


# -- HTTP -------------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    data = None
    key = None
    limiter = None
    page_size = 20
    protocol_version = "HTTP/1.1"

    def send_json(self, status, body, headers=None):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def error(self, status, code, message, headers=None):
        self.send_json(status, {"status": status, "code": code, "message": message}, headers)

    def query(self):
        # No '+'-to-space decoding: SCAr's client leaves '+' as is in query values.
        params = {}
        for part in filter(None, urlsplit(self.path).query.split("&")):
            name, _, value = part.partition("=")
            params[unquote(name)] = unquote(value)
        return params

    def page_of(self, items, page, link):
        """Items of a 1-based page and the link of the next page (None on the last page)."""
        start = (page - 1) * self.page_size
        has_next = start + self.page_size < len(items)
        return items[start:start + self.page_size], (link(page + 1) if has_next else None)

    def do_GET(self):
        auth = self.headers.get("Authorization") or ""
        subject = token_subject(auth[7:], self.key) if auth.startswith("Bearer ") else None
        if subject is None:
            return self.error(401, "invalid_token", "A valid SAM access token is required")
        wait = self.limiter.retry_after(subject)
        if wait:
            return self.error(429, "too_many_requests", f"Rate limit exceeded, retry in {wait}s",
                              {"Retry-After": str(wait)})
        routes = {FINGERPRINTS: self.fingerprints, PROJECTS: self.project, PROJECT_VERSIONS: self.versions,
                  DEPENDENCIES: self.dependencies, DEPENDENCY_PAGES: self.dependencies,
                  VULNERABILITIES: self.vulnerability}
        action = routes.get(urlsplit(self.path).path)
        if action is None:
            return self.error(404, "not_found", "Unknown endpoint")
        try:
            action(self.query())
        except (KeyError, ValueError, IndexError) as problem:
            self.error(400, "invalid_query", f"Invalid query: {problem}")

    def fingerprints(self, params):
        keys = [k.strip() for k in params["keys"].split(",") if k.strip()]
        if not keys or len(keys) > MAX_KEYS:
            return self.error(400, "invalid_query", f"1 to {MAX_KEYS} keys expected")
        # Each answer names the key exactly as it was asked for.
        found = [dict(self.data.fingerprints[k.lower()], sha256=k) for k in dict.fromkeys(keys)
                 if k.lower() in self.data.fingerprints]
        self.send_json(200, found)

    def project(self, params):
        index = self.data.find_project(params["name"])
        if index is None:
            return self.error(404, "project_not_found", f"Unknown project '{params['name']}'")
        project = self.data.projects[index]
        body = {field: project[field] for field in PROJECT_FIELDS if field in project}
        body["href"] = {"versionsFull": f"/projects/versions?project={index}&page=1"}
        self.send_json(200, body)

    def versions(self, params):
        index, page = int(params["project"]), int(params.get("page", 1))
        versions = [{field: v[field] for field in ("name", "releaseDate", "licenses", "vulnerabilities", "copyrights")
                     if field in v} for v in self.data.projects[index].get("versions", [])]
        for version in versions:
            version.setdefault("licenses", [])
            version.setdefault("vulnerabilities", [])
        items, following = self.page_of(versions, page, lambda n: f"/projects/versions?project={index}&page={n}")
        self.send_json(200, {"versions": items, "href": {"next": following}} if following else {"versions": items})

    def dependencies(self, params):
        if "project" in params and "version" in params and "page" not in params:
            index = self.data.find_project(params["project"])
            versions = self.data.projects[index].get("versions", []) if index is not None else []
            position = next((i for i, v in enumerate(versions) if v["name"] == params["version"]), None)
            if position is None:
                return self.error(404, "version_not_found", "Unknown project version")
            page = 1
        else:
            index, position, page = int(params["project"]), int(params["version"]), int(params["page"])
        version = self.data.projects[index]["versions"][position]
        dependencies = [{
            "projectName": d["projectName"],
            "optional": bool(d.get("optional", False)),
            "type": d.get("type", "runtime"),
            "semverExpression": d.get("semverExpression", ""),
            "matchingVersions": [{"name": n} for n in
                                 self.data.matching_versions(d["projectName"], d.get("semverExpression"))],
        } for d in version.get("dependencies", [])]
        items, following = self.page_of(
            dependencies, page, lambda n: f"/dependencies/pages?project={index}&version={position}&page={n}")
        # The last page carries no href at all: SCAr stops paging only on a missing href.
        body = {"dependencies": items}
        if following:
            body["href"] = {"next": following}
        self.send_json(200, body)

    def vulnerability(self, params):
        vulnerability = self.data.vulnerabilities.get(params["name"].upper())
        if vulnerability is None:
            return self.error(404, "vulnerability_not_found", f"Unknown vulnerability '{params['name']}'")
        self.send_json(200, vulnerability)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=9102)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", required=True, help="JSON data file (see the top of this file)")
    parser.add_argument("--signing-key", default=os.environ.get("SAM_SIGNING_KEY"),
                        help="SAM stand-in HS512 key to verify token signatures (default: $SAM_SIGNING_KEY)")
    parser.add_argument("--page-size", type=int, default=20)
    parser.add_argument("--rate-limit", type=int, default=20, help="requests per window and token; 0 = no limit")
    parser.add_argument("--window", type=float, default=1.0, help="rate-limit window, seconds")
    args = parser.parse_args()

    Handler.data = Data(args.data)
    Handler.key = args.signing_key.encode() if args.signing_key else None
    Handler.limiter = RateLimiter(args.rate_limit, args.window)
    Handler.page_size = max(1, args.page_size)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"[SCA data] stand-in listening on http://{args.host}:{args.port}{CONTEXT} "
          f"({len(Handler.data.projects)} projects, {len(Handler.data.fingerprints)} files, "
          f"{len(Handler.data.vulnerabilities)} vulnerabilities)", file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
