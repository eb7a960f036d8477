/*
 * Stand-in for the shopping API at https://api.shopping.example/ic4 (the root ShoppingAPI names).
 * Not the real service: clients, tokens, catalogue, orders, payments and refunds live in memory and
 * each answer is computed from the request. Payment is billing: every pay call leaves the order
 * unpaid; only a test's own markPaid() marks it paid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the shop API from in-memory maps: handle strips a leading /ic4 and route sends each
 * request on by path and method, under the same lock as most test-side methods. /user/oauth2/token
 * issues bearer tokens to Basic client credentials; /api/ product paths need those Basic
 * credentials, other /api/ paths a bearer token, and /user/order paths a non-anonymous user token.
 * An order goes from open (1) to checked out (2), then to paid (3) only through markPaid, or to
 * cancelled (4). pay only records a pending trade number, ATM account or payment number, and touch
 * moves an order's modified time forward by at least a second and logs each new status title.
 */
public final class ShoppingService implements StubServer.Service {

    /** The instance the server runs, for a test's own billing calls. */
    public static volatile ShoppingService current;

    private static final String ANONYMOUS = "anonymous";
    private static final String[] STATUS = {"", "open", "checked out", "paid", "cancelled"};

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> companies = new LinkedHashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int seq = 1000;

    /** One order of a user, with its items, receiver, choices, payment state and refunds. */
    private static final class Order {
        String id, user, company, methodId, paymentId, note, pending;
        int status = 1, payment, skycoin, paid;
        long created = System.currentTimeMillis(), modified = created;
        final List<String[]> items = new ArrayList<>(); // item id, product key, option id, count
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Object[]> history = new ArrayList<>();
        final List<JSONObject> refunds = new ArrayList<>();
    }

    public ShoppingService() {
        current = this;
        try {
            long now = System.currentTimeMillis();
            companies.put("c1", new JSONObject().put("id", "c1").put("name", "Demo Shop").put("owner", "demo")
                    .put("description", "Set-top boxes and channel packs")
                    .put("discount", new JSONArray().put(new JSONObject().put("id", "d1").put("title", "Opening")
                            .put("type", "percent").put("description", "10").put("valid_from", now)
                            .put("valid_through", now + 30L * 86400000)))
                    .put("banner", new JSONObject().put("value", "welcome.png").put("extra", "")));
            product("c1", new JSONObject().put("id", "p1").put("name", "TV box").put("type", "goods").put("price", 1990)
                    .put("list_price", 2490).put("currency", "TWD").put("available_qty", 5)
                    .put("options", new JSONArray().put(new JSONObject().put("id", 11).put("name", "black").put("price", 1990))
                            .put(new JSONObject().put("id", 12).put("name", "white").put("price", 2090)))
                    .put("media", new JSONArray().put(new JSONObject().put("id", 1).put("type", "image").put("url", "box.png"))));
            product("c1", new JSONObject().put("id", "p2").put("name", "Channel pack").put("type", "digital").put("price", 300)
                    .put("currency", "TWD").put("available_qty", 99).put("tag", new JSONObject().put("value", "hot").put("extra", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        properties.put("shop", "{\"default_company\":\"c1\"}");
    }

    private void product(String company, JSONObject p) throws JSONException {
        p.put("company", companies.get(company));
        products.put(company + "/" + p.getString("id"), p);
    }

    /** A test's own shop: a company (keyed by its id) and one product of it. */
    public synchronized void addProduct(JSONObject company, JSONObject product) throws JSONException {
        companies.put(company.getString("id"), company);
        product(company.getString("id"), product);
    }

    /** A test's own billing call: the bank confirms the order's payment. */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        o.status = 3;
        o.payment = 2;
        o.paid = total(o);
        o.pending = null;
        touch(o);
    }

    /** The one-time password the bank sent for a card payment (as the card holder would read it). */
    public String otp(String tradeNumber) {
        return otps.get(tradeNumber);
    }

    /** The id of an order's line (as the order page shows it to the shopper). */
    public synchronized String itemId(String orderId, int index) {
        return orders.get(orderId).items.get(index)[0];
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().replaceFirst("^/ic4", ""),
                    StubServer.params(ex));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, List<String>> p)
            throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/user/oauth2/token")) {
            token(ex, auth, p);
            return;
        }
        Matcher m;
        if (path.startsWith("/api/")) {
            boolean basic = path.matches("/api/[^/]+/product(/.*)?");
            if (basic ? !client(auth) : bearer(auth) == null) {
                error(ex, 401, basic ? "invalid_client" : "invalid_token", "credentials not accepted");
            } else if ((m = match("/api/property/([^/]+)", path)) != null) {
                String v = properties.get(m.group(1));
                if (v == null) error(ex, 404, "not_found", "no property " + m.group(1));
                else StubServer.json(ex, 200, v);
            } else if ((m = match("/api/company/([^/]+)", path)) != null) {
                send(ex, companies.get(m.group(1)), "no company " + m.group(1));
            } else if ((m = match("/api/([^/]+)/property", path)) != null) {
                JSONObject found = null;
                JSONObject c = companies.get(m.group(1));
                JSONArray d = c == null ? new JSONArray() : c.getJSONArray("discount");
                for (int i = 0; i < d.length(); i++) {
                    if (d.getJSONObject(i).getString("id").equals(StubServer.param(p, "name"))) found = d.getJSONObject(i);
                }
                send(ex, found, "no discount " + StubServer.param(p, "name"));
            } else if ((m = match("/api/([^/]+)/product/([^/]+)", path)) != null) {
                send(ex, products.get(m.group(1) + "/" + m.group(2)), "no product " + m.group(2));
            } else if ((m = match("/api/([^/]+)/product", path)) != null) {
                search(ex, m.group(1), p);
            } else {
                error(ex, 404, "not_found", path);
            }
            return;
        }
        String user = bearer(auth);
        if (user == null || user.equals(ANONYMOUS)) {
            error(ex, 401, "invalid_token", "a user token is needed");
            return;
        }
        if (path.equals("/user/order")) {
            if (method.equals("GET")) list(ex, user, p);
            else saveOrder(ex, user, p);
            return;
        }
        m = match("/user/order/([^/]+)(/.*)?", path);
        Order o = m == null ? null : orders.get(m.group(1));
        if (o == null || !o.user.equals(user)) {
            error(ex, 404, "not_found", "no such order");
            return;
        }
        String sub = m.group(2) == null ? "" : m.group(2);
        String key = method + " " + sub.replaceAll("^/refund/.+", "/refund/*").replaceAll("^/pay/otp/.+", "/pay/otp/*");
        switch (key) {
            case "GET ":
                String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && o.modified / 1000 <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
                    StubServer.reply(ex, 304, "application/json", new byte[0]);
                } else {
                    lastModified(ex, o.modified);
                    StubServer.json(ex, 200, json(o).toString());
                }
                break;
            case "DELETE ":
                if (o.status == 3) error(ex, 400, "order_paid", "a paid order cannot be cancelled");
                else { o.status = 4; o.pending = null; touch(o); StubServer.json(ex, 200, "{}"); }
                break;
            case "GET /status":
                JSONArray h = new JSONArray();
                for (Object[] e : o.history) h.put(new JSONObject().put("status", e[0]).put("created_date_time", e[1]));
                StubServer.json(ex, 200, new JSONObject().put("data", h).toString());
                break;
            case "POST /checkout":
                if (o.status != 1) error(ex, 409, "order_locked", "order is " + STATUS[o.status]);
                else if (o.items.isEmpty()) error(ex, 400, "empty_order", "order has no items");
                else { o.status = 2; touch(o); StubServer.json(ex, 200, json(o).toString()); }
                break;
            case "GET /logistics":
                StubServer.json(ex, 200, methods(o).toString());
                break;
            case "GET /payment":
                StubServer.json(ex, 200, payments().toString());
                break;
            case "DELETE /payment":
                if (o.status == 3) error(ex, 400, "order_paid", "payment is done");
                else { o.pending = null; o.payment = 0; touch(o); StubServer.json(ex, 200, "{}"); }
                break;
            case "POST /pay":
                pay(ex, o, p);
                break;
            case "POST /pay/otp/*":
                String trade = sub.substring("/pay/otp/".length());
                if (!trade.equals(o.pending) || !String.valueOf(otps.get(trade)).equals(StubServer.param(p, "otp"))) {
                    error(ex, 400, "invalid_otp", "one-time password does not match");
                } else {
                    otps.remove(trade);
                    StubServer.json(ex, 200, "{}");
                }
                break;
            case "POST /refund":
                refund(ex, o, p);
                break;
            case "GET /refund":
                StubServer.json(ex, 200, new JSONObject().put("data", new JSONArray(o.refunds)).put("total", o.refunds.size()).toString());
                break;
            case "GET /refund/*":
            case "DELETE /refund/*":
                JSONObject r = null;
                for (JSONObject x : o.refunds) if (("/refund/" + x.getString("id")).equals(sub)) r = x;
                if (r == null) error(ex, 404, "not_found", "no such refund");
                else if (method.equals("GET")) StubServer.json(ex, 200, r.toString());
                else if (r.getJSONObject("status").getInt("id") != 1) error(ex, 400, "refund_closed", "refund is " + r.getJSONObject("status").getString("name"));
                else { refundStatus(r, 9, "cancelled"); StubServer.json(ex, 200, "{}"); }
                break;
            default:
                error(ex, 404, "not_found", path);
        }
    }

    /** Token endpoint: Basic client credentials (standard Base64); anonymous password grant or a sign-in grant. */
    private void token(HttpExchange ex, String auth, Map<String, List<String>> p) throws IOException, JSONException {
        String grant = String.valueOf(StubServer.param(p, "grant_type"));
        String user;
        if (!client(auth)) {
            error(ex, 401, "invalid_client", "client credentials not accepted");
            return;
        } else if (grant.equals("password")) {
            if (!ANONYMOUS.equals(StubServer.param(p, "username")) || !ANONYMOUS.equals(StubServer.param(p, "password"))) {
                error(ex, 400, "invalid_grant", "only the anonymous user signs in by password");
                return;
            }
            user = ANONYMOUS;
        } else if (grant.matches("facebook|google|skyking")) {
            String code = StubServer.param(p, "authorization_code");
            if (code == null || code.isEmpty()) {
                error(ex, 400, "invalid_grant", "authorization_code is missing");
                return;
            }
            user = grant + ":" + code;
        } else {
            error(ex, 400, "unsupported_grant_type", grant);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        StubServer.json(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 3600)
                .put("scope", user.equals(ANONYMOUS) ? "public" : "user").toString());
    }

    private static boolean client(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return idSecret.length == 2 && !idSecret[0].isEmpty() && !idSecret[0].equals("null") && !idSecret[1].equals("null");
    }

    private String bearer(String auth) {
        return auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
    }

    /** Products of a company whose name contains "name", whose company name is "company", and whose properties match every other key. */
    private void search(HttpExchange ex, String company, Map<String, List<String>> p) throws IOException, JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : products.entrySet()) {
            JSONObject pr = e.getValue();
            boolean ok = e.getKey().startsWith(company + "/");
            for (Map.Entry<String, List<String>> q : p.entrySet()) {
                for (String v : q.getValue()) {
                    String k = q.getKey();
                    if (k.equals("name")) ok &= pr.getString("name").toLowerCase().contains(v.toLowerCase());
                    else if (k.equals("company")) ok &= pr.getJSONObject("company").getString("name").equals(v);
                    else if (!k.equals("offset") && !k.equals("length")) ok &= pr.has(k) && v.equals(pr.optJSONObject(k) == null ? null : pr.optJSONObject(k).optString("value"));
                }
            }
            if (ok) hits.add(pr);
        }
        int from = Math.min(hits.size(), Integer.parseInt(first(p, "offset", "0")));
        int to = Math.min(hits.size(), from + Integer.parseInt(first(p, "length", "100")));
        StubServer.json(ex, 200, new JSONObject().put("data", new JSONArray(hits.subList(from, to))).put("total", hits.size()).toString());
    }

    /** Add (no order_id: a new order), add to an order, or modify an open order. */
    private void saveOrder(HttpExchange ex, String user, Map<String, List<String>> p) throws IOException, JSONException {
        String orderId = StubServer.param(p, "order_id");
        String company = StubServer.param(p, "company");
        Order o = orderId == null ? null : orders.get(orderId);
        if (orderId != null && (o == null || !o.user.equals(user))) {
            error(ex, 404, "not_found", "no such order");
            return;
        }
        if (o != null && o.status != 1) {
            error(ex, 409, "order_locked", "order is " + STATUS[o.status]);
            return;
        }
        boolean created = o == null;
        if (created) {
            o = new Order();
            o.id = "O" + (++seq);
            o.user = user;
            o.company = company != null ? company : "c1";
        }
        String method = StubServer.param(p, "logistics_id");
        String payment = StubServer.param(p, "payment_id");
        if (method != null && methodOf(o, method) == null || payment != null && !payments().toString().contains("\"id\":\"" + payment + "\"")) {
            error(ex, 400, "invalid_choice", "unknown logistics or payment id");
            return;
        }
        String productId = StubServer.param(p, "product_id");
        String count = StubServer.param(p, "count");
        String option = StubServer.param(p, "option_id");
        if (productId != null) {
            String[] item = null;
            for (String[] i : o.items) if (i[0].equals(productId)) item = i;
            JSONObject pr = products.get(o.company + "/" + productId);
            if (item == null && (pr == null || Integer.parseInt(count) < 1 || (option != null && optionOf(pr, option) == null))) {
                error(ex, 400, "invalid_product", "no product " + productId + " with option " + option);
                return;
            }
            if (item == null) o.items.add(new String[]{"I" + (++seq), o.company + "/" + productId, option, count});
            else if (Integer.parseInt(count) <= 0) o.items.remove(item);
            else { item[3] = count; if (option != null) item[2] = option; }
        }
        if (method != null) o.methodId = method;
        if (payment != null) o.paymentId = payment;
        for (String k : new String[]{"name", "phone", "address", "zipcode", "delivery_note", "invoice_type", "invoice_name",
                "invoice_tax_id", "billing_name", "billing_phone", "billing_address", "billing_zipcode"}) {
            if (p.containsKey(k)) o.fields.put(k, StubServer.param(p, k));
        }
        if (created) orders.put(o.id, o);
        touch(o);
        StubServer.json(ex, created ? 201 : 200, json(o).toString());
    }

    private void list(HttpExchange ex, String user, Map<String, List<String>> p) throws IOException, JSONException {
        List<String> status = p.getOrDefault("status", new ArrayList<>());
        List<JSONObject> mine = new ArrayList<>();
        long modified = 0;
        for (Order o : orders.values()) {
            if (o.user.equals(user) && (status.isEmpty() || status.contains(String.valueOf(o.status)))) {
                mine.add(json(o));
                modified = Math.max(modified, o.modified);
            }
        }
        int from = Math.min(mine.size(), Integer.parseInt(first(p, "offset", "0")));
        int to = Math.min(mine.size(), from + Integer.parseInt(first(p, "length", "100")));
        lastModified(ex, modified);
        StubServer.json(ex, 200, new JSONObject().put("data", new JSONArray(mine.subList(from, to))).put("total", mine.size()).toString());
    }

    /** Card (answers a trade number and sends an OTP), ATM (a virtual account), CVS (a payment number) or coins only. */
    private void pay(HttpExchange ex, Order o, Map<String, List<String>> p) throws IOException, JSONException {
        int coin = Integer.parseInt(first(p, "skycoin", "0"));
        long expires = System.currentTimeMillis() + 3 * 86400000L;
        if (o.status != 2) {
            error(ex, 400, "order_not_checked_out", "order is " + STATUS[o.status]);
            return;
        } else if (o.pending != null) {
            error(ex, 409, "payment_locked", "a payment is pending");
            return;
        } else if (coin < 0 || coin > total(o)) {
            error(ex, 400, "invalid_amount", "skycoin " + coin);
            return;
        }
        JSONObject answer = new JSONObject();
        String card = StubServer.param(p, "card_number");
        if (card != null) {
            if (!luhn(card) || !first(p, "card_cvv2", "").matches("\\d{3}")) {
                error(ex, 400, "invalid_card", "card number or CVV2 is wrong");
                return;
            }
            o.pending = "T" + (++seq);
            otps.put(o.pending, String.format("%06d", random.nextInt(1000000)));
            answer.put("trade_number", o.pending).put("expired_date_time", System.currentTimeMillis() + 600000);
        } else if (p.containsKey("atm_bank")) {
            String bank = StubServer.param(p, "atm_bank");
            if (!payments().toString().contains("\"key\":\"" + bank + "\"")) {
                error(ex, 400, "invalid_bank", "bank " + bank);
                return;
            }
            o.pending = String.format("9%s%08d", o.id.replaceAll("\\D", ""), total(o) - coin);
            answer.put("bank_code", bank).put("account", o.pending).put("expired_date_time", expires);
        } else if (p.containsKey("type")) {
            o.pending = StubServer.param(p, "type").toUpperCase() + o.id + (++seq);
            answer.put("payment_no", o.pending).put("expired_date_time", expires);
        } else if (coin == 0) {
            error(ex, 400, "invalid_amount", "nothing to pay with");
            return;
        } else {
            o.pending = "COIN" + coin;
        }
        o.skycoin = coin;
        o.payment = 1;
        touch(o);
        StubServer.json(ex, 200, answer.toString());
    }

    private void refund(HttpExchange ex, Order o, Map<String, List<String>> p) throws IOException, JSONException {
        String itemId = StubServer.param(p, "refund_data");
        String[] item = null;
        for (String[] i : o.items) if (i[0].equals(itemId)) item = i;
        if (o.status != 3 || item == null) {
            error(ex, 400, o.status != 3 ? "order_not_paid" : "invalid_item", "cannot refund " + itemId);
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject().put("id", "R" + (++seq)).put("order_id", o.id).put("refund_data", itemId)
                .put("content", first(p, "content", "")).put("created_date_time", now).put("total", lineTotal(item))
                .put("status_log", new JSONArray());
        refundStatus(r, 1, "applied");
        o.refunds.add(r);
        touch(o);
        StubServer.json(ex, 200, new JSONObject().put("id", r.getString("id")).toString());
    }

    private static void refundStatus(JSONObject r, int id, String name) throws JSONException {
        JSONObject s = new JSONObject().put("id", id).put("name", name);
        long now = System.currentTimeMillis();
        r.put("status", s).put("updated_date_time", now);
        r.getJSONArray("status_log").put(new JSONObject().put("id", "L" + r.getJSONArray("status_log").length()).put("status", s).put("created_date_time", now));
    }

    private JSONObject json(Order o) throws JSONException {
        JSONArray items = new JSONArray();
        for (String[] i : o.items) {
            JSONObject pr = products.get(i[1]);
            items.put(new JSONObject().put("id", i[0]).put("product", pr).put("productOption", i[2] == null ? null : optionOf(pr, i[2]))
                    .put("quantity", Integer.parseInt(i[3])).put("total", lineTotal(i)));
        }
        JSONObject method = o.methodId == null ? null : methodOf(o, o.methodId);
        Map<String, String> f = o.fields;
        JSONObject logistics = new JSONObject().put("name", f.get("name")).put("phone", f.get("phone")).put("address", f.get("address"))
                .put("zipcode", f.get("zipcode")).put("delivery_note", f.get("delivery_note")).put("method", method)
                .put("fee", method == null ? 0 : method.getInt("fee"));
        JSONObject payment = null;
        JSONArray all = payments();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(o.paymentId)) payment = all.getJSONObject(i);
        }
        if (payment != null) {
            payment = new JSONObject(payment.toString()).put("txid", o.pending).put("billing_receiver_name", f.get("billing_name"))
                    .put("billing_receiver_phone", f.get("billing_phone")).put("billing_receiver_address", f.get("billing_address"))
                    .put("billing_receiver_zipcode", f.get("billing_zipcode"));
        }
        String[] pay = {"unpaid", "pending", "paid"};
        return new JSONObject().put("id", o.id).put("company", o.company).put("created_date_time", o.created)
                .put("expired_date_time", o.created + 86400000L).put("status", status(o.status, STATUS[o.status], o))
                .put("refund_status", status(o.refunds.isEmpty() ? 0 : 1, o.refunds.isEmpty() ? "none" : "applied", o))
                .put("cancellation_status", status(o.status == 4 ? 1 : 0, o.status == 4 ? "cancelled" : "none", o))
                .put("logi_status", status(0, "not shipped", o)).put("payment_status", status(o.payment, pay[o.payment], o))
                .put("items", items).put("subtotal", subtotal(o)).put("currency", "TWD").put("total", total(o))
                .put("total_paid", o.paid).put("logistics", logistics).put("payment", payment)
                .put("invoice", new JSONObject().put("type", f.get("invoice_type")).put("name", f.get("invoice_name"))
                        .put("tax_id", f.get("invoice_tax_id")))
                .put("refunds", new JSONArray(o.refunds));
    }

    private static JSONObject status(int id, String title, Order o) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("last_modified", o.modified);
    }

    /** Goods need a delivery; an order of digital products only has none. */
    private JSONArray methods(Order o) throws JSONException {
        boolean goods = false;
        for (String[] i : o.items) goods |= products.get(i[1]).getString("type").equals("goods");
        JSONArray a = new JSONArray();
        if (goods) {
            a.put(new JSONObject().put("id", "home").put("name", "Home delivery").put("fee", 100));
            a.put(new JSONObject().put("id", "store").put("name", "Store pickup").put("fee", 60));
        } else {
            a.put(new JSONObject().put("id", "none").put("name", "No delivery").put("fee", 0));
        }
        return a;
    }

    private JSONObject methodOf(Order o, String id) throws JSONException {
        JSONArray a = methods(o);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static JSONArray payments() throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("id", "credit").put("name", "Credit card"))
                .put(new JSONObject().put("id", "atm").put("name", "ATM transfer").put("fee", 10)
                        .put("options", new JSONArray().put(new JSONObject().put("key", "004").put("name", "Bank of Taiwan"))
                                .put(new JSONObject().put("key", "812").put("name", "Taishin"))))
                .put(new JSONObject().put("id", "cvs").put("name", "Convenience store").put("fee", 25)
                        .put("options", new JSONArray().put(new JSONObject().put("key", "family").put("name", "FamilyMart"))))
                .put(new JSONObject().put("id", "coin").put("name", "Skycoin"));
    }

    private static JSONObject optionOf(JSONObject product, String optionId) throws JSONException {
        JSONArray a = product.optJSONArray("options");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (String.valueOf(a.getJSONObject(i).getLong("id")).equals(optionId)) return a.getJSONObject(i);
        }
        return null;
    }

    private int lineTotal(String[] item) throws JSONException {
        JSONObject pr = products.get(item[1]);
        JSONObject opt = item[2] == null ? null : optionOf(pr, item[2]);
        return (opt != null ? opt.getInt("price") : pr.getInt("price")) * Integer.parseInt(item[3]);
    }

    private int subtotal(Order o) throws JSONException {
        int s = 0;
        for (String[] i : o.items) s += lineTotal(i);
        return s;
    }

    private int total(Order o) {
        try {
            JSONObject m = o.methodId == null ? null : methodOf(o, o.methodId);
            return subtotal(o) + (m == null ? 0 : m.getInt("fee"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void touch(Order o) {
        o.modified = Math.max(System.currentTimeMillis(), o.modified + 1000);
        Object[] last = o.history.isEmpty() ? null : o.history.get(o.history.size() - 1);
        if (last == null || !last[0].equals(STATUS[o.status])) o.history.add(new Object[]{STATUS[o.status], o.modified});
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static void lastModified(HttpExchange ex, long time) {
        ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC)));
    }

    private static String first(Map<String, List<String>> p, String key, String fallback) {
        String v = StubServer.param(p, key);
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void send(HttpExchange ex, JSONObject body, String missing) throws IOException {
        if (body == null) error(ex, 404, "not_found", missing);
        else StubServer.json(ex, 200, body.toString());
    }

    private static void error(HttpExchange ex, int status, String error, String description) throws IOException {
        try {
            StubServer.json(ex, status, new JSONObject().put("error", error).put("error_description", description).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
