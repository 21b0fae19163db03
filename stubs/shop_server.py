"""Stand-in for the shop's REST server (index.php?route=...), written for this app's tests and
local runs; keeps its state in memory.

Usage:
    python3 stubs/shop_server.py --cert CERT.pem --key KEY.pem \
        [--https-port 443] [--host 127.0.0.1]

Serves over TLS only, as the app's URLs are all https; prints "shop server ready" once the port
listens, and runs until killed. The session id travels in the X-Oc-Session header.
GET /stub/offline?host=H&on=1 (or on=0) takes a host name down (or back up) for tests.
Set SHOP_LOG=1 to log requests to stderr.
"""
import argparse, base64, hashlib, json, os, re, secrets, signal, ssl, struct, sys
import threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

TAX_RATE = 14
STOCK_MSG = "Products marked with *** are not available in the desired quantity or not in stock!"
NOT_LOGGED = "User is not logged in"
PAY_ADDR_MSG = "Warning: Payment address required!"
PAY_METHOD_MSG = "Warning: Payment method required!"
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
IMG = "https://www.store.example/image/catalog/p{}.png"

COUNTRIES = {"99": {"country": "India", "iso_code_2": "IN", "iso_code_3": "IND"}}
ZONES = {"1489": ("Maharashtra", "MH")}
STORE = {"store_name": "Sample Store", "store_email": "info@store.example",
         "store_telephone": "5550100000", "store_address": "12 Market Road, Pune 411001"}
PAYMENT_METHODS = {"bank_transfer": "Bank Transfer", "cod": "Cash On Delivery", "paytm": "Paytm"}
INFORMATION = {
    3: ("Privacy Policy", "<h2>Privacy Policy</h2><p>We keep your name, address and order history "
        "only to deliver your orders.</p><p>We never sell your data.</p>"),
    4: ("About Us", "<h2>About Us</h2><p>Sample Store has sold clothing and accessories from "
        "Pune since 2010.</p>"),
    5: ("Terms & Conditions", "<h2>Terms &amp; Conditions</h2><p>Prices include VAT at 14%. "
        "Goods can be returned within 7 days.</p><p>Orders ship once payment is received.</p>"),
    7: ("Bank Details", "<h2>Bank Details</h2><p>Account name: Sample Store<br>Account number: "
        "001234567890<br>IFSC: SBIN0001234</p><p>Please quote your order number.</p>"),
}
SIZE_OPTION = {"product_option_id": 226, "option_id": 5, "name": "Size", "type": "select",
               "value": "", "required": "0", "option_value": [
                   {"product_option_value_id": 15, "name": "Large", "price": 50.0, "price_prefix": "+"},
                   {"product_option_value_id": 16, "name": "Small", "price": 20.0, "price_prefix": "-"}]}
# product_id, name, model, manufacturer, price, discount, stock, date_added, image count, options
_CATALOGUE = [
    (1, "Cotton Shirt", "CS-100", "Weave Works", 1000.0, 0, 50, "2024-01-10 10:00:00", 2, [SIZE_OPTION]),
    (2, "Denim Jeans", "DJ-200", "Blue Mill", 1500.0, 10, 40, "2024-02-15 11:30:00", 1, []),
    (3, "Leather Belt", "LB-300", "Hide & Co", 400.0, 0, 2, "2024-03-05 09:15:00", 1, []),
    (4, "Wool Scarf", "WS-400", "Weave Works", 650.0, 0, 60, "2024-04-20 16:45:00", 2, []),
]


def png_1x1():  # one blue-grey pixel: every product photo
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\x90\xa4\xae\xff")) + chunk(b"IEND", b""))


PNG = png_1x1()


def money(value):
    return "Rs" + f"{value:,.2f}"


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


class ApiError(Exception):
    def __init__(self, error):
        super().__init__(error)
        self.error = error


def text(body, key, default=""):
    value = body.get(key, default)
    return default if value is None else str(value).strip()


def check_len(errors, body, key, lo, hi, message):
    if not lo <= len(text(body, key)) <= hi:
        errors[key] = message


def check_name_fields(errors, body):
    check_len(errors, body, "firstname", 1, 32, "First Name must be between 1 and 32 characters!")
    check_len(errors, body, "lastname", 1, 32, "Last Name must be between 1 and 32 characters!")


def check_password(errors, body):
    check_len(errors, body, "password", 4, 20, "Password must be between 4 and 20 characters!")
    if text(body, "confirm") != text(body, "password"):
        errors["confirm"] = "Password confirmation does not match password!"


def check_email(errors, body):
    if not EMAIL_RE.match(text(body, "email")):
        errors["email"] = "E-Mail Address does not appear to be valid!"
        return False
    return True


def check_address_fields(errors, body):
    check_len(errors, body, "address_1", 3, 128, "Address 1 must be between 3 and 128 characters!")
    check_len(errors, body, "city", 2, 128, "City must be between 2 and 128 characters!")
    check_len(errors, body, "postcode", 2, 10, "Postcode must be between 2 and 10 characters!")


ADDRESS_FIELDS = ("firstname", "lastname", "company", "address_1", "address_2", "postcode",
                  "city", "zone_id", "country_id")
CUSTOM_FROM_FORM = {"shop": "1", "tan": "3", "pan": "4", "ano": "5", "oph": "6"}


class Shop:
    """All server state; every public method runs under self.lock (taken by the handler)."""

    def __init__(self):
        self.lock = threading.Lock()
        self.products = {}
        for pid, name, model, maker, price, disc, stock, date, nimg, options in _CATALOGUE:
            images = [IMG.format(pid)] + ([IMG.format(f"{pid}_2")] if nimg > 1 else [])
            self.products[pid] = {
                "product_id": pid, "name": name, "model": model, "manufacturer": maker,
                "description": f"<p>{name} by {maker}.</p>", "price": price, "discount": disc,
                "quantity": stock, "date_added": date, "image": IMG.format(pid),
                "images": images, "options": options}
        self.customers, self.sessions, self.carts, self.orders = {}, {}, {}, {}
        self.enquiries = []
        self.next_customer = self.next_address = self.next_order = 1

    # ---- helpers ----------------------------------------------------------------------------
    def session(self, sid):
        if not sid:
            sid = secrets.token_hex(13)
        self.sessions.setdefault(sid, None)
        return sid

    def customer(self, sid):
        cid = self.sessions.get(sid)
        if cid is None:
            raise ApiError(NOT_LOGGED)
        return self.customers[cid]

    def owner(self, sid):
        cid = self.sessions.get(sid)
        return ("customer", cid) if cid is not None else ("session", sid)

    def find_email(self, email):
        return next((c for c in self.customers.values() if c["email"].lower() == email.lower()), None)

    @staticmethod
    def base_price(p):
        return p["price"] * (1 - p["discount"] / 100) if p["discount"] > 0 else p["price"]

    def option_values(self, p, option):
        """[(option, option_value)] for a {product_option_id: product_option_value_id} dict."""
        chosen = []
        for poid, povid in option.items():
            opt = next((o for o in p["options"] if str(o["product_option_id"]) == poid), None)
            val = opt and next((v for v in opt["option_value"]
                                if str(v["product_option_value_id"]) == povid), None)
            if not val:
                raise ApiError("Product option not found")
            chosen.append((opt, val))
        return chosen

    def unit_price(self, p, option):
        chosen = self.option_values(p, option)
        if not chosen:
            return self.base_price(p)
        unit = p["price"]
        for _, val in chosen:
            unit += val["price"] if val["price_prefix"] == "+" else -val["price"]
        return unit

    def address_view(self, a):
        zone, zone_code = ZONES.get(a["zone_id"], ("", ""))
        country = COUNTRIES.get(a["country_id"], {"country": "", "iso_code_2": "", "iso_code_3": ""})
        view = {"address_id": a["address_id"]}
        view.update({k: a[k] for k in ADDRESS_FIELDS})
        view.update(zone=zone, zone_code=zone_code, **country)
        return view

    def add_address(self, customer, body):
        a = {k: text(body, k) for k in ADDRESS_FIELDS}
        a["address_id"] = self.next_address
        self.next_address += 1
        customer["addresses"][a["address_id"]] = a
        return a["address_id"]

    def cart_summary(self, lines):
        rows, sub = [], 0.0
        for key, line in lines.items():
            p = self.products[line["product_id"]]
            unit = self.unit_price(p, line["option"])
            total = round(unit * line["quantity"], 2)
            sub += total
            rows.append((key, line, p, unit, total))
        sub = round(sub, 2)
        tax = round(sub * TAX_RATE / 100, 2)
        return rows, sub, tax, round(sub + tax, 2)

    # ---- public feed ------------------------------------------------------------------------
    def r_session(self, m, q, b, sid):
        return {"session": sid}

    def r_information(self, m, q, b, sid):
        page = INFORMATION.get(int(q["id"])) if q.get("id", "").isdigit() else None
        if not page:
            raise ApiError("Information not found")
        return {"id": int(q["id"]), "title": page[0], "description": page[1]}

    def r_stores(self, m, q, b, sid):
        if q.get("id", "0") != "0":
            raise ApiError("Store not found")
        return dict(STORE)

    def product_view(self, p):
        base = self.base_price(p)
        return {"id": p["product_id"], **p, "tax_rate": TAX_RATE,
                "price_with_tax": round(base * (1 + TAX_RATE / 100), 2)}

    def r_products(self, m, q, b, sid):
        sort = q.get("sort", "").split(".")[-1]
        key = sort if sort in ("date_added", "price", "name") else "product_id"
        items = sorted(self.products.values(), key=lambda p: p[key],
                       reverse=q.get("order", "asc").lower() == "desc")
        return [self.product_view(p) for p in items]

    def r_contact(self, m, q, b, sid):
        errors = {}
        check_len(errors, b, "name", 3, 32, "Name must be between 3 and 32 characters!")
        check_email(errors, b)
        check_len(errors, b, "enquiry", 10, 3000, "Enquiry must be between 10 and 3000 characters!")
        if errors:
            raise ApiError(errors)
        self.enquiries.append({k: text(b, k) for k in ("name", "email", "enquiry")})
        return []

    # ---- account ----------------------------------------------------------------------------
    def r_register(self, m, q, b, sid):
        if self.sessions.get(sid) is not None:
            raise ApiError("User is logged.")
        errors = {}
        check_name_fields(errors, b)
        if check_email(errors, b) and self.find_email(text(b, "email")):
            errors["email"] = "Warning: E-Mail Address is already registered!"
        check_password(errors, b)
        check_address_fields(errors, b)
        if text(b, "agree") != "1":
            errors["agree"] = "Warning: You must agree to the Privacy Policy!"
        if errors:
            raise ApiError(errors)
        c = {"customer_id": self.next_customer, "password": text(b, "password"), "addresses": {},
             "custom": {v: text(b, k) for k, v in CUSTOM_FROM_FORM.items()},
             "payment_address": None, "payment_method": None}
        c.update({k: text(b, k) for k in ("firstname", "lastname", "email", "telephone", "fax")})
        self.customers[c["customer_id"]] = c
        self.next_customer += 1
        self.add_address(c, b)
        return []

    def account_view(self, c):
        view = {k: c[k] for k in ("customer_id", "firstname", "lastname", "email", "telephone", "fax")}
        view["account_custom_field"] = dict(c["custom"])
        return view

    def r_login(self, m, q, b, sid):
        if self.sessions.get(sid) is not None:
            raise ApiError("User already is logged")
        c = self.find_email(text(b, "email"))
        if not c or not text(b, "password") or c["password"] != text(b, "password"):
            raise ApiError("Warning: No match for E-Mail Address and/or Password.")
        self.sessions[sid] = c["customer_id"]
        guest = self.carts.pop(("session", sid), {})
        cart = self.carts.setdefault(("customer", c["customer_id"]), {})
        for key, line in guest.items():
            if key in cart:
                cart[key]["quantity"] += line["quantity"]
            else:
                cart[key] = line
        view = self.account_view(c)
        view["session"] = sid
        view["custom_fields"] = [{"custom_field_id": k, "value": v} for k, v in c["custom"].items()]
        return view

    def r_account(self, m, q, b, sid):
        c = self.customer(sid)
        if m == "GET":
            return self.account_view(c)
        errors = {}
        check_name_fields(errors, b)
        if check_email(errors, b) and self.find_email(text(b, "email")) not in (None, c):
            errors["email"] = "Warning: E-Mail Address is already registered!"
        if errors:
            raise ApiError(errors)
        for k in ("firstname", "lastname", "email", "telephone", "fax"):
            c[k] = text(b, k, c[k])
        for k, v in CUSTOM_FROM_FORM.items():
            c["custom"][v] = text(b, k, c["custom"][v])
        return []

    def r_password(self, m, q, b, sid):
        c = self.customer(sid)
        errors = {}
        check_password(errors, b)
        if errors:
            raise ApiError(errors)
        c["password"] = text(b, "password")
        return []

    def r_address(self, m, q, b, sid):
        c = self.customer(sid)
        addr_id = int(q["id"]) if q.get("id", "").isdigit() else None
        if m == "GET" and "id" not in q:
            return {"addresses": {str(i): self.address_view(a) for i, a in c["addresses"].items()}}
        if m in ("GET", "PUT") and addr_id not in c["addresses"]:
            raise ApiError("Address not found")
        if m == "GET":
            return self.address_view(c["addresses"][addr_id])
        merged = dict(c["addresses"][addr_id]) if m == "PUT" else {}
        merged.update(b)
        errors = {}
        check_name_fields(errors, merged)
        check_address_fields(errors, merged)
        if text(merged, "country_id") not in COUNTRIES:
            errors["country"] = "Please select a country!"
        if errors:
            raise ApiError(errors)
        if m == "POST":
            return {"address_id": self.add_address(c, merged)}
        c["addresses"][addr_id].update({k: text(merged, k) for k in ADDRESS_FIELDS})
        return []

    # ---- cart -------------------------------------------------------------------------------
    def r_cart(self, m, q, b, sid):
        cart = self.carts.setdefault(self.owner(sid), {})
        if m == "GET":
            rows, sub, tax, total = self.cart_summary(cart)
            products = []
            for key, line, p, unit, line_total in rows:
                options = [{"product_option_id": o["product_option_id"],
                            "product_option_value_id": v["product_option_value_id"],
                            "name": o["name"], "value": v["name"], "price": v["price"],
                            "price_prefix": v["price_prefix"]}
                           for o, v in self.option_values(p, line["option"])]
                products.append({
                    "key": key, "product_id": p["product_id"], "name": p["name"],
                    "model": p["model"], "thumb": p["image"], "quantity": line["quantity"],
                    "stock": p["quantity"] - line["quantity"], "price": p["price"],
                    "discount": p["discount"], "option": options,
                    "unit_price": money(unit), "total": money(line_total)})
            totals = [{"title": "Sub-Total", "text": money(sub)},
                      {"title": f"VAT ({TAX_RATE}%)", "text": money(tax)},
                      {"title": "Total", "text": money(total)}]
            return {"products": products, "totals": totals, "tax_total": tax, "total": total}
        if m == "POST":
            pid = text(b, "product_id")
            p = self.products.get(int(pid)) if pid.isdigit() else None
            if not p:
                raise ApiError("Product not found")
            qty = text(b, "quantity", "1")
            if not qty.lstrip("-").isdigit() or int(qty) < 1:
                raise ApiError("Quantity must be at least 1")
            option = b.get("option") if isinstance(b.get("option"), dict) else {}
            option = {str(k): str(v) for k, v in option.items() if str(v) != ""}
            self.option_values(p, option)
            key = base64.b64encode(json.dumps([p["product_id"], sorted(option.items())])
                                   .encode()).decode()
            line = cart.get(key, {"product_id": p["product_id"], "option": option, "quantity": 0})
            if line["quantity"] + int(qty) > p["quantity"]:
                raise ApiError(STOCK_MSG)
            line["quantity"] += int(qty)
            cart[key] = line
            return {"total": len(cart)}
        changes = b.get("quantity")
        if not isinstance(changes, dict):
            raise ApiError("Cart item not found")
        updates = {}
        for key, qty in changes.items():
            if key not in cart:
                raise ApiError("Cart item not found")
            qty = int(str(qty)) if str(qty).lstrip("-").isdigit() else 0
            if qty > self.products[cart[key]["product_id"]]["quantity"]:
                raise ApiError(STOCK_MSG)
            updates[key] = qty
        for key, qty in updates.items():
            if qty <= 0:
                del cart[key]
            else:
                cart[key]["quantity"] = qty
        return []

    def r_emptycart(self, m, q, b, sid):
        self.carts[self.owner(sid)] = {}
        return []

    # ---- checkout ---------------------------------------------------------------------------
    def r_payment_address(self, m, q, b, sid):
        c = self.customer(sid)
        if m == "GET":
            return {"addresses": [self.address_view(a) for a in c["addresses"].values()]}
        addr = text(b, "address_id")
        if not addr.isdigit() or int(addr) not in c["addresses"]:
            raise ApiError(PAY_ADDR_MSG)
        c["payment_address"] = int(addr)
        return []

    def require_payment_address(self, c):
        if c["payment_address"] not in c["addresses"]:
            raise ApiError(PAY_ADDR_MSG)

    def r_payments(self, m, q, b, sid):
        c = self.customer(sid)
        if m == "GET":
            self.require_payment_address(c)
            return {"payment_methods": {
                code: {"code": code, "title": title, "terms": "", "sort_order": str(i)}
                for i, (code, title) in enumerate(PAYMENT_METHODS.items(), 1)}}
        code = text(b, "payment_method")
        if code not in PAYMENT_METHODS:
            raise ApiError(PAY_METHOD_MSG)
        if text(b, "agree") != "1":
            raise ApiError("Warning: You must agree to the Terms & Conditions!")
        c["payment_method"] = code
        c["comment"] = text(b, "comment")
        return []

    def r_confirm(self, m, q, b, sid):
        c = self.customer(sid)
        cid = c["customer_id"]
        if m == "POST":
            cart = self.carts.get(("customer", cid)) or {}
            if not cart:
                raise ApiError("Warning: Cart is empty!")
            self.require_payment_address(c)
            if c["payment_method"] not in PAYMENT_METHODS:
                raise ApiError(PAY_METHOD_MSG)
            rows, sub, tax, total = self.cart_summary(cart)
            oid = self.next_order
            self.next_order += 1
            self.orders[oid] = {
                "order_id": oid, "customer_id": cid, "status_id": 0, "status": "",
                "date_added": now(), "payment_method": PAYMENT_METHODS[c["payment_method"]],
                "lines": [{"product_id": p["product_id"], "name": p["name"], "model": p["model"],
                           "quantity": line["quantity"], "price": unit, "total": lt}
                          for _, line, p, unit, lt in rows],
                "totals": [{"code": "sub_total", "title": "Sub-Total", "value": sub},
                           {"code": "tax", "title": f"VAT ({TAX_RATE}%)", "value": tax},
                           {"code": "total", "title": "Total", "value": total}],
                "histories": []}
            checksum = hashlib.sha256(f"{oid}|{total:.2f}|{cid}".encode()).hexdigest()
            return {"order_id": oid, "checkSum": checksum, "order_total": f"{total:.2f}",
                    "cust_id": cid, "cust_email": c["email"], "cust_mobile": c["telephone"]}
        pending = [o for o in self.orders.values() if o["customer_id"] == cid and o["status_id"] == 0]
        if not pending:
            raise ApiError("Warning: No order to confirm!")
        order = pending[-1]
        order.update(status_id=1, status="Pending")
        order["histories"].append({"status": "Pending", "date_added": now(), "comment": ""})
        for line in order["lines"]:
            p = self.products[line["product_id"]]
            p["quantity"] = max(0, p["quantity"] - line["quantity"])
        return {"order_id": order["order_id"]}

    def r_orders(self, m, q, b, sid):
        c = self.customer(sid)
        mine = [o for o in self.orders.values()
                if o["customer_id"] == c["customer_id"] and o["status_id"] != 0]
        if "id" in q:
            o = next((o for o in mine if str(o["order_id"]) == q["id"]), None)
            if not o:
                raise ApiError("Order not found")
            return {"order_id": o["order_id"], "date_added": o["date_added"],
                    "payment_method": o["payment_method"], "totals": o["totals"],
                    "products": [{"name": l["name"], "model": l["model"], "quantity": l["quantity"],
                                  "price": money(l["price"]), "total": money(l["total"])}
                                 for l in o["lines"]],
                    "histories": o["histories"]}
        if not mine:
            raise ApiError("No customer order found")
        return {"orders": [{
            "order_id": o["order_id"], "name": f"{c['firstname']} {c['lastname']}",
            "status": o["status"], "date_added": o["date_added"], "products": len(o["lines"]),
            "total": money(o["totals"][-1]["value"]), "currency_code": "INR", "currency_value": 1}
            for o in sorted(mine, key=lambda o: o["order_id"], reverse=True)]}


# route -> (handler name, allowed methods, needs login)
ROUTES = {
    "feed/rest_api/session": ("r_session", "GET", False),
    "feed/rest_api/information": ("r_information", "GET", False),
    "feed/rest_api/stores": ("r_stores", "GET", False),
    "feed/rest_api/products": ("r_products", "GET", False),
    "rest/contact/send": ("r_contact", "POST", False),
    "rest/register/register": ("r_register", "POST", False),
    "rest/login/login": ("r_login", "POST", False),
    "rest/account/account": ("r_account", "GET POST", True),
    "rest/account/password": ("r_password", "PUT", True),
    "rest/account/address": ("r_address", "GET POST PUT", True),
    "rest/cart/cart": ("r_cart", "GET POST PUT", False),
    "rest/cart/emptycart": ("r_emptycart", "DELETE", False),
    "rest/payment_address/paymentaddress": ("r_payment_address", "GET POST", True),
    "rest/payment_method/payments": ("r_payments", "GET POST", True),
    "rest/simple_confirm/confirm": ("r_confirm", "POST PUT", True),
    "rest/order/orders": ("r_orders", "GET", True),
}
SHOP = Shop()
# Host names that tests have taken down (GET /stub/offline?host=H&on=1, on=0 brings H back): their
# requests get a 503 with a plain-text body, as a shop behind a proxy answers while it is down.
OFFLINE = set()


class Handler(BaseHTTPRequestHandler):
    timeout = 60

    def log_message(self, fmt, *args):
        if os.environ.get("SHOP_LOG"):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def send(self, body, ctype, status=200):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        ctype = (self.headers.get("Content-Type") or "").lower()
        if "json" in ctype or ("urlencoded" not in ctype and raw.lstrip().startswith("{")):
            try:
                data = json.loads(raw)
            except ValueError:
                data = None
            return data if isinstance(data, dict) else {}
        return {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()}

    def dispatch(self, method):
        url = urlparse(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/stub/offline":
            (OFFLINE.add if query.get("on") == "1" else OFFLINE.discard)(query.get("host"))
            return self.send(b"ok", "text/plain")
        if (self.headers.get("Host") or "").split(":")[0] in OFFLINE:
            return self.send(b"Service Unavailable", "text/plain", 503)
        if url.path.startswith("/image/") and method == "GET":
            return self.send(PNG, "image/png")
        body = self.read_body() if method in ("POST", "PUT") else {}
        try:
            with SHOP.lock:
                sid = SHOP.session(self.headers.get("X-Oc-Session", "").strip())
                route = ROUTES.get(query.get("route", ""))
                if not route:
                    raise ApiError("Unknown route")
                name, methods, needs_login = route
                if method not in methods.split():
                    raise ApiError(f"Method {method} not allowed for this route")
                if needs_login:
                    SHOP.customer(sid)
                answer = {"success": True, "data": getattr(SHOP, name)(method, query, body, sid)}
        except ApiError as e:
            answer = {"success": False, "error": e.error}
        except Exception as e:  # a bug or a malformed request: still answer JSON
            traceback.print_exc()
            answer = {"success": False, "error": f"Server error: {e}"}
        self.send(json.dumps(answer).encode(), "application/json")

    def do_GET(self):
        self.dispatch(self.command)

    do_POST = do_PUT = do_DELETE = do_GET


class TLSServer(ThreadingHTTPServer):
    """Does the TLS handshake in the request's own thread, so a stalled client blocks nobody."""

    def __init__(self, address, handler, context):
        super().__init__(address, handler)
        self.context = context

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            tls = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(tls, client_address, self)
        finally:
            self.shutdown_request(tls)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    servers = [TLSServer((args.host, args.https_port), Handler, context)]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("shop server ready", flush=True)
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    stop.wait()
    for server in servers:
        server.shutdown()
        server.server_close()


if __name__ == "__main__":
    main()
