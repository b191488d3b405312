#!/usr/bin/env python3
"""Stand-in for the SAM server, written for this project (not the vendor's server).

One HTTP server for the three SAM services SCAr calls (authentication, accounts, public):
sign-up, sign-in (login/password or secret token), token renewal, account details, secret-key
rotation, usage stats and password reset. Accounts live in memory; an optional JSON file given
with --data preloads some. Tokens are real JWTs signed with HS512 and carry an expiry.

The SBOM-identity endpoint is the subscription/licence check: this stand-in holds no subscription
and always answers 404 to it, so linking an account in SCAr ends in SCAr's own refusal.

Start:  python3 stubs/sam/sam_server.py --port 9101 [--data stubs/sam/accounts.example.json]
        [--signing-key KEY]   (share KEY with the SCA data stand-in so it can verify tokens)
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import sys
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

# Paths as configured under sca.clients.sam in application-default.yml.
SIGN_UP = "/api/v1/auth/sign-up"
SIGN_IN = "/api/v1/auth/sign-in"
RENEW = "/api/v1/auth/renew"
ACCOUNT = re.compile(r"^/api/v1/accounts/([^/]+)$")
SBOM_IDENTITY = re.compile(r"^/api/v1/accounts/([^/]+)/sbom-identity$")
USAGE_STATS = re.compile(r"^/api/v1/accounts/([^/]+)/usage-stats$")
RESET_PASSWORD = "/api/v1/public/reset-password"

CONNECTION_TYPES = {"SINGLE_USER", "MULTI_USER", "SAML_USER"}


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


class Jwt:
    def __init__(self, key, issuer):
        self.key = key.encode()
        self.issuer = issuer

    def sign(self, claims):
        header = b64url(json.dumps({"alg": "HS512", "typ": "JWT"}, separators=(",", ":")).encode())
        payload = b64url(json.dumps(dict(claims, iss=self.issuer), separators=(",", ":")).encode())
        signature = hmac.new(self.key, f"{header}.{payload}".encode(), hashlib.sha512).digest()
        return f"{header}.{payload}.{b64url(signature)}"

    def verify(self, token, token_type):
        """Claims of a token of this type with a valid signature and no past expiry, else None."""
        try:
            header, payload, signature = (token or "").split(".")
            expected = hmac.new(self.key, f"{header}.{payload}".encode(), hashlib.sha512).digest()
            if not hmac.compare_digest(expected, b64url_decode(signature)):
                return None
            claims = json.loads(b64url_decode(payload))
        except (ValueError, TypeError):
            return None
        if claims.get("type") != token_type or claims.get("iss") != self.issuer:
            return None
        if "exp" in claims and claims["exp"] <= time.time():
            return None
        return claims


class Accounts:
    def __init__(self, jwt, access_ttl, renewal_ttl):
        self.jwt = jwt
        self.access_ttl = access_ttl
        self.renewal_ttl = renewal_ttl
        self.lock = threading.Lock()
        self.by_id = {}
        self.by_email = {}

    @staticmethod
    def hash_password(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000).hex()

    def create(self, first_name, last_name, email, password, identities=None, account_id=None):
        with self.lock:
            if email.lower() in self.by_email:
                return None
            salt = secrets.token_bytes(16)
            account = {
                "id": account_id or str(uuid.uuid4()),
                "firstName": first_name, "lastName": last_name, "email": email,
                "salt": salt, "password": self.hash_password(password, salt),
                "status": "ENABLE",
                "created": datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z"),
                "identities": identities or {}, "keyVersion": 0, "usageStats": None, "passwordResets": [],
            }
            self._rotate(account)
            self.by_id[account["id"]] = account
            self.by_email[email.lower()] = account
            return account

    def _rotate(self, account):
        # The secret key is a JWT without expiry; only the latest one issued is accepted.
        account["keyVersion"] += 1
        account["secretKey"] = self.jwt.sign({"sub": account["id"], "id": account["id"], "type": "secretKey",
                                              "email": account["email"], "ver": account["keyVersion"]})

    def rotate(self, account):
        with self.lock:
            self._rotate(account)
            return account["secretKey"]

    def by_password(self, login, password):
        account = self.by_email.get((login or "").lower())
        if account and hmac.compare_digest(account["password"], self.hash_password(password or "", account["salt"])):
            return account
        return None

    def by_secret(self, token):
        claims = self.jwt.verify(token, "secretKey")
        account = self.by_id.get(claims["id"]) if claims else None
        return account if account and hmac.compare_digest(account["secretKey"], token) else None

    def by_token(self, token, token_type):
        claims = self.jwt.verify(token, token_type)
        return self.by_id.get(claims["id"]) if claims else None

    def tokens(self, account):
        now = int(time.time())
        base = {"sub": account["id"], "id": account["id"], "email": account["email"],
                "name": f"{account['firstName'] or ''} {account['lastName'] or ''}".strip(), "iat": now}
        return {
            "accountId": account["id"],
            "accessToken": self.jwt.sign(dict(base, type="access", exp=now + self.access_ttl, jti=str(uuid.uuid4()))),
            "renewalToken": self.jwt.sign(dict(base, type="renewal", exp=now + self.renewal_ttl, jti=str(uuid.uuid4()))),
        }


class Handler(BaseHTTPRequestHandler):
    accounts = None
    protocol_version = "HTTP/1.1"

    # -- plumbing ---------------------------------------------------------------------------------

    def send_json(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, code, message):
        self.send_json(status, {"status": status, "code": code, "message": message})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw or b"null")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def query(self):
        params = {}
        for part in filter(None, urlsplit(self.path).query.split("&")):
            name, _, value = part.partition("=")
            params[unquote(name)] = unquote(value)
        return params

    def authenticated(self, account_id):
        """The account named in the path, if the bearer access token belongs to it; else answers."""
        auth = self.headers.get("Authorization") or ""
        account = self.accounts.by_token(auth[7:], "access") if auth.startswith("Bearer ") else None
        if account is None:
            self.error(401, "invalid_token", "Missing, invalid or expired access token")
            return None
        if account["id"] != account_id:
            self.error(403, "forbidden", "The access token does not belong to this account")
            return None
        return account

    def dispatch(self, method):
        path = urlsplit(self.path).path
        routes = [
            ("POST", SIGN_UP, self.sign_up), ("POST", SIGN_IN, self.sign_in), ("GET", RENEW, self.renew),
            ("POST", RESET_PASSWORD, self.reset_password),
            ("GET", SBOM_IDENTITY, self.sbom_identity), ("PUT", USAGE_STATS, self.usage_stats),
            ("GET", ACCOUNT, self.account_details), ("PATCH", ACCOUNT, self.rotate_secret),
        ]
        known_path = False
        for verb, route, action in routes:
            match = route.match(path) if hasattr(route, "match") else (path == route or None)
            if match:
                known_path = True
                if verb == method:
                    return action(*(match.groups() if hasattr(match, "groups") else ()))
        if known_path:
            return self.error(405, "method_not_allowed", f"{method} not allowed on {path}")
        return self.error(404, "not_found", f"No endpoint at {path}")

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_PATCH(self):
        self.dispatch("PATCH")

    # -- authentication service -------------------------------------------------------------------

    def sign_up(self):
        try:
            application = base64.b64decode(self.headers.get("sca-application") or "", validate=True).decode()
        except ValueError:
            application = ""
        if not application:
            return self.error(400, "missing_application", "Header sca-application (Base64 name) is required")
        body = self.read_json()
        if body is None:
            return self.error(400, "invalid_payload", "JSON object expected")
        email, password = body.get("email"), body.get("password")
        if not isinstance(email, str) or not re.fullmatch(r"[^@\s]+@[^@\s]+", email) or not password:
            return self.error(400, "invalid_payload", "A valid email and a password are required")
        account = self.accounts.create(body.get("firstName"), body.get("lastName"), email, password,
                                       body.get("identities"))
        if account is None:
            return self.error(409, "duplicate_account", f"An account already exists for '{email}'")
        print(f"[SAM] account {account['id']} created for {email} by application '{application}'", file=sys.stderr)
        self.send_json(201, {"accountId": account["id"], "secretKey": account["secretKey"]})

    def sign_in(self):
        body = self.read_json() or {}
        kind = body.get("type")
        if kind == "loginPassword":
            account = self.accounts.by_password(body.get("login"), body.get("password"))
        elif kind == "secretToken":
            account = self.accounts.by_secret(body.get("token"))
        else:
            return self.error(400, "invalid_payload", "type must be loginPassword or secretToken")
        if account is None:
            return self.error(401, "authentication_failed", "Invalid credentials")
        if account["status"] != "ENABLE":
            return self.error(403, "account_disabled", "The account is disabled")
        self.send_json(200, self.accounts.tokens(account))

    def renew(self):
        account = self.accounts.by_token(self.query().get("token"), "renewal")
        if account is None:
            return self.error(401, "invalid_token", "Missing, invalid or expired renewal token")
        self.send_json(200, self.accounts.tokens(account))

    # -- accounts service -------------------------------------------------------------------------

    def account_details(self, account_id):
        account = self.authenticated(account_id)
        if account:
            details = {key: account[key] for key in ("firstName", "lastName", "email", "status", "created", "secretKey")}
            self.send_json(200, dict(details, accountId=account["id"]))

    def rotate_secret(self, account_id):
        account = self.authenticated(account_id)
        if account is None:
            return
        if (self.read_json() or {}).get("type") != "secretKey":
            return self.error(400, "invalid_payload", 'Body {"type":"secretKey"} expected')
        self.send_json(200, {"accountId": account["id"], "secretKey": self.accounts.rotate(account)})

    def sbom_identity(self, account_id):
        # The subscription/licence check: this stand-in holds no subscription for any account.
        if self.authenticated(account_id):
            self.error(404, "sbom_identity_not_found", "No SBOM subscription exists for this account")

    def usage_stats(self, account_id):
        account = self.authenticated(account_id)
        if account is None:
            return
        body = self.read_json()
        counts_ok = body is not None and all(isinstance(body.get(k), int) and body[k] >= 0
                                             for k in ("sbomCount", "userCount"))
        if not counts_ok or body.get("connectionType") not in CONNECTION_TYPES \
                or not isinstance(body.get("serverVersion"), str):
            return self.error(400, "invalid_payload", "sbomCount, userCount, connectionType and serverVersion expected")
        account["usageStats"] = dict(body, updated=time.time())
        print(f"[SAM] usage stats of {account_id}: {json.dumps(body)}", file=sys.stderr)
        self.send_json(204)

    # -- public service ---------------------------------------------------------------------------

    def reset_password(self):
        email = (self.read_json() or {}).get("email")
        if not isinstance(email, str) or not email:
            return self.error(400, "invalid_payload", "email expected")
        account = self.accounts.by_email.get(email.lower())
        if account:
            # No mail is sent from a stand-in: the one-hour reset token is logged instead.
            token = secrets.token_urlsafe(24)
            account["passwordResets"].append({"token": token, "expires": time.time() + 3600})
            print(f"[SAM] password reset requested for {email}: token {token}", file=sys.stderr)
        self.send_json(202)  # same answer for unknown emails


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=9101)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", help="JSON list of accounts to preload: {email, password, firstName, lastName[, id]}")
    parser.add_argument("--signing-key", default=os.environ.get("SAM_SIGNING_KEY"),
                        help="HS512 key (default: $SAM_SIGNING_KEY, else random per start)")
    parser.add_argument("--issuer", default="sam-stand-in")
    parser.add_argument("--access-ttl", type=int, default=3600, help="access token lifetime, seconds")
    parser.add_argument("--renewal-ttl", type=int, default=86400, help="renewal token lifetime, seconds")
    args = parser.parse_args()

    jwt = Jwt(args.signing_key or secrets.token_urlsafe(48), args.issuer)
    Handler.accounts = Accounts(jwt, args.access_ttl, args.renewal_ttl)
    if args.data:
        with open(args.data, encoding="utf-8") as source:
            for entry in json.load(source):
                account = Handler.accounts.create(entry.get("firstName"), entry.get("lastName"), entry["email"],
                                                  entry["password"], entry.get("identities"), entry.get("id"))
                if account:
                    print(f"[SAM] preloaded {account['email']}: id {account['id']} secretKey {account['secretKey']}",
                          file=sys.stderr)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"[SAM] stand-in listening on http://{args.host}:{args.port}", file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
