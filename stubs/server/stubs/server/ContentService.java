/*
 * Stand-in for the content and sign-in API on StubServer.CONTENT_HOST (the API root that AuthInfo
 * names), not the real service. Sign-in: device key to username, password reset, OAuth2 password
 * grant; client credentials by HTTP Basic after a 401 challenge (a client id is enrolled with the
 * secret it first presents; they must be those of the client the device key is signed for).
 * Content API: companies, plans, user plans, client properties, content search and detail,
 * package listings, item URLs that redirect to a stream, free plans and prepaid cards. Users,
 * passwords, tokens, plans and cards live in memory; the catalogue is loaded from
 * stubs/catalog.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

public final class ContentService implements StubServer.Service {

    /** Lifetime of new access tokens, in seconds. */
    public volatile int tokenSeconds = 3600;

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> userByKey = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> companies = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> plans = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> contents = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final Map<String, String> cards = new ConcurrentHashMap<>();
    private final Set<String> usedCards = ConcurrentHashMap.newKeySet();
    private final List<String> starterPlans = new ArrayList<>();

    private static final class User {
        String name, key, password = "";
        boolean passwordExpired, enabled = true;
        final List<JSONObject> plans = new ArrayList<>();
    }

    private static final class Token {
        String user, client;
        long expiry;
    }

    /** Loads the catalogue, stubs/catalog.json: companies, plans, contents, properties and cards. */
    public ContentService() {
        try {
            JSONObject cat = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
            JSONArray a = cat.getJSONArray("companies");
            for (int i = 0; i < a.length(); i++) {
                company(a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1));
            }
            a = cat.getJSONArray("plans");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                plan(o.getString("id"), o.getString("company"), o.getString("name"), o.getInt("price"), o.getInt("group"), o.getString("package"));
            }
            a = cat.getJSONArray("starterPlans");
            for (int i = 0; i < a.length(); i++) {
                starterPlans.add(a.getString(i));
            }
            a = cat.getJSONArray("contents");
            for (int i = 0; i < a.length(); i++) {
                // A row with a count stands for that many rows, numbered from 1 where it says %d.
                for (int n = 1; n <= a.getJSONObject(i).optInt("count", 1); n++) {
                    content(new JSONObject(a.getJSONObject(i).toString().replace("%d", String.valueOf(n))));
                }
            }
            JSONObject o = cat.getJSONObject("properties");
            for (String k : names(o)) {
                properties.put(k, new JSONArray().put(new JSONObject().put("value", o.getString(k)).put("extra", "")).toString());
            }
            o = cat.getJSONObject("cards");
            for (String k : names(o)) {
                cards.put(k, o.getString(k));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issues a prepaid card that adds the plan once. */
    public void addCard(String number, String planId) {
        cards.put(number, planId);
    }

    /** Marks a user's password as expired: the token endpoint refuses it until it is reset. */
    public void expirePassword(String username) {
        users.get(username).passwordExpired = true;
    }

    /** Ends every access token issued so far, as a server restart or a revocation would. */
    public void expireTokens() {
        for (Token t : tokens.values()) {
            t.expiry = 0;
        }
    }

    private void company(String id, String name) throws JSONException {
        companies.put(id, new JSONObject().put("id", id).put("name", name));
    }

    private void plan(String id, String company, String name, int price, int group, String pkg) throws JSONException {
        plans.put(id, new JSONObject().put("id", id).put("name", name).put("description", name + " plan")
                .put("company", new JSONObject().put("id", company)).put("price", price)
                .put("contentPackage", new JSONArray().put(new JSONObject().put("id", pkg).put("name", pkg).put("description", "")))
                .put("spec", new JSONObject().put("type", "period").put("rule", "0:1:0"))
                .put("productGroup", new JSONObject().put("id", group).put("name", name).put("description", "")));
    }

    /** A content's image: a plain square in a colour of its own, with its name. */
    private void image(HttpExchange ex, String id) throws IOException {
        JSONObject c = contents.get(id);
        if (c == null) {
            StubServer.json(ex, 404, "{\"error\":\"no_such_image\"}");
            return;
        }
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.7f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.drawString(c.optString("name"), 8, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StubServer.reply(ex, 200, "image/png", out.toByteArray());
    }

    private static List<String> names(JSONObject o) {
        List<String> list = new ArrayList<>();
        if (o != null) {
            o.keys().forEachRemaining(list::add);
        }
        return list;
    }

    /**
     * A catalogue row: id, name, package (none: a content open to every user), style [, extra,
     * description, items [[type, url]...] (also its media, unless media [[type, url]...] is given),
     * props {key: value, or an array sent as it is}].
     */
    public void content(JSONObject row) throws JSONException {
        String id = row.getString("id");
        String name = row.getString("name");
        String pkg = row.optString("package");
        String company = "pkg-kids".equals(pkg) ? "c2" : "c1";
        String media = "https://" + StubServer.CONTENT_HOST + "/media/";
        JSONArray given = row.optJSONArray("items");
        JSONArray own = row.optJSONArray("media");
        JSONArray items = given != null ? entries(id + "-i", name, given)
                : new JSONArray().put(new JSONObject().put("id", id + "-i").put("name", name).put("type", "http").put("url", media + id + "-i"));
        JSONObject c = new JSONObject().put("id", id).put("name", name).put("description", row.optString("description", name))
                .put("image", "https://" + StubServer.CONTENT_HOST + "/image/" + id + ".png").put("type", "article")
                .put("company", new JSONObject().put("id", company))
                .put("package", pkg.isEmpty() ? null : new JSONObject().put("id", pkg).put("name", pkg))
                .put("item", items)
                .put("media", own != null ? entries(id + "-m", name, own) : given != null ? items
                        : new JSONArray().put(new JSONObject().put("id", id + "-m").put("name", name).put("type", "http").put("url", media + id + "-m")))
                .put("style", new JSONObject().put("value", row.getString("style")).put("extra", row.optString("extra", "0")))
                .put("tag", new JSONArray().put(new JSONObject().put("value", "new").put("extra", "")));
        JSONObject props = row.optJSONObject("props");
        for (String k : names(props)) {
            c.put(k, props.opt(k) instanceof JSONArray ? props.get(k) : new JSONArray().put(new JSONObject().put("value", props.getString(k)).put("extra", "")));
        }
        contents.put(id, c);
    }

    /** A row's [[type, url]...] as item or media entries, their ids numbered after the prefix. */
    private static JSONArray entries(String prefix, String name, JSONArray rows) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            out.put(new JSONObject().put("id", prefix + i).put("name", name).put("type", rows.getJSONArray(i).getString(0)).put("url", rows.getJSONArray(i).getString(1)));
        }
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JSONException e) {
            StubServer.json(ex, 500, "{\"error\":\"server_error\"}");
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String call = ex.getRequestMethod() + " " + path;
        Map<String, List<String>> p = StubServer.params(ex);
        if (call.matches("POST /user/(username|password|oauth2/token)")) {
            signIn(ex, path, p);
            return;
        }
        Matcher image = match("GET /image/(.+)\\.png", call);
        if (image != null) {
            image(ex, image.group(1));
            return;
        }
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String t = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : StubServer.param(p, "access_token");
        Token token = t == null ? null : tokens.get(t);
        if (token == null || token.expiry <= System.currentTimeMillis()) {
            // An unknown or expired token gets 401 with the error only in the JSON body and no
            // WWW-Authenticate header. This is unlike the OAuth 2.0 bearer token standard, under
            // which a resource server adds a Bearer challenge naming invalid_token to such an
            // answer.
            StubServer.json(ex, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        User user = users.get(token.user);
        Matcher m;
        if (call.equals("GET /user/plan")) {
            boolean validOnly = "true".equals(StubServer.param(p, "valid"));
            JSONArray data = new JSONArray();
            for (JSONObject up : userPlans(user)) {
                if (!validOnly || up.getBoolean("valid")) {
                    data.put(up);
                }
            }
            StubServer.json(ex, 200, new JSONObject().put("data", data).toString());
        } else if ((m = match("POST /user/plan/([^/]+)", call)) != null) {
            JSONObject plan = plans.get(m.group(1));
            if (plan == null || plan.getInt("price") != 0) {
                StubServer.json(ex, plan == null ? 404 : 403, "{\"error\":\"" + (plan == null ? "no_such_plan" : "not_free") + "\"}");
            } else {
                if (!entitled(user, plan.getJSONArray("contentPackage").getJSONObject(0).getString("id"))) {
                    addPlan(user, plan, "");
                }
                StubServer.json(ex, 200, "{}");
            }
        } else if (call.equals("GET /user/detail")) {
            StubServer.json(ex, 200, new JSONObject().put("username", user.name).put("enabled", user.enabled).toString());
        } else if (call.equals("POST /user/prepaidcard")) {
            prepaidCard(ex, p, token, user);
        } else if (call.equals("GET /api/company")) {
            List<JSONObject> list = new ArrayList<>();
            String name = StubServer.param(p, "name");
            String id = StubServer.param(p, "company");
            for (JSONObject c : companies.values()) {
                if ((name == null || c.getString("name").contains(name)) && (id == null || c.getString("id").equals(id))) {
                    list.add(c);
                }
            }
            page(ex, p, list);
        } else if ((m = match("GET /api/property/(.+)", call)) != null) {
            String value = properties.get(m.group(1));
            StubServer.json(ex, value == null ? 404 : 200, value == null ? "{\"error\":\"no_such_property\"}" : value);
        } else if ((m = match("GET /api/content/([^/]+)", call)) != null) {
            JSONObject c = contents.get(m.group(1));
            int status = c == null ? 404 : entitled(user, packageOf(c)) ? 200 : 403;
            StubServer.json(ex, status, status == 200 ? c.toString() : "{\"error\":\"" + status + "\"}");
        } else if ((m = match("GET /api/([^/]+)/plan(?:/([^/]+))?", call)) != null) {
            JSONArray data = new JSONArray();
            for (JSONObject plan : plans.values()) {
                if (companyOf(plan).equals(m.group(1)) && (m.group(2) == null || plan.getString("id").equals(m.group(2)))) {
                    data.put(plan);
                }
            }
            boolean found = companies.containsKey(m.group(1)) && (m.group(2) == null || data.length() > 0);
            StubServer.json(ex, found ? 200 : 404, found ? new JSONObject().put("data", data).toString() : "{\"error\":\"not_found\"}");
        } else if ((m = match("GET /api/([^/]+)/package/([^/]+)", call)) != null) {
            List<JSONObject> list = search(m.group(1), Map.of("package", List.of(m.group(2))));
            if (!companies.containsKey(m.group(1)) || list.isEmpty()) {
                StubServer.json(ex, 404, "{\"error\":\"no_such_package\"}");
            } else if (!entitled(user, m.group(2))) {
                StubServer.json(ex, 403, "{\"error\":\"not_entitled\"}");
            } else {
                page(ex, p, list);
            }
        } else if ((m = match("GET /api/([^/]+)/content", call)) != null) {
            if (!companies.containsKey(m.group(1))) {
                StubServer.json(ex, 404, "{\"error\":\"no_such_company\"}");
            } else {
                page(ex, p, search(m.group(1), p));
            }
        } else if ((m = match("GET /media/(.+)-[im]", call)) != null) {
            JSONObject c = contents.get(m.group(1));
            if (c == null || !entitled(user, packageOf(c))) {
                StubServer.json(ex, c == null ? 404 : 403, "{\"error\":\"not_playable\"}");
            } else {
                String target = "https://" + StubServer.CONTENT_HOST + "/stream/" + c.getString("id") + "/index.m3u8?user=" + user.name;
                ex.getResponseHeaders().set("Location", target);
                StubServer.reply(ex, 302, "text/plain", "");
            }
        } else {
            StubServer.json(ex, 404, "{\"error\":\"no_such_call\"}");
        }
    }

    private void signIn(HttpExchange ex, String path, Map<String, List<String>> p) throws IOException, JSONException {
        String client = client(ex);
        if (client == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + StubServer.CONTENT_HOST + "\"");
            StubServer.json(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String username = StubServer.param(p, "username");
        User user = username == null ? null : users.get(username);
        String key = path.equals("/user/username") ? StubServer.param(p, "key") : user == null ? null : user.key;
        if (key != null && !key.isEmpty() && !signedFor(key, client)) {
            // The device key was signed for another client: these are not the caller's credentials.
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + StubServer.CONTENT_HOST + "\"");
            StubServer.json(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        if (path.equals("/user/username")) {
            if (key == null || key.isEmpty()) {
                StubServer.json(ex, 400, "{\"error\":\"no_key\"}");
                return;
            }
            String name = userByKey.computeIfAbsent(key, k -> {
                User u = new User();
                u.name = "user" + (users.size() + 1);
                u.key = k;
                for (String planId : starterPlans) {
                    try {
                        addPlan(u, plans.get(planId), "");
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                users.put(u.name, u);
                return u.name;
            });
            StubServer.json(ex, 200, new JSONObject().put("username", name).toString());
        } else if (path.equals("/user/password")) {
            String newPassword = StubServer.param(p, "new_password");
            if (user == null || newPassword == null || newPassword.isEmpty()) {
                StubServer.json(ex, 400, "{\"error\":\"invalid_request\"}");
            } else if (!user.password.equals(StubServer.param(p, "password"))) {
                StubServer.json(ex, 403, "{\"error\":\"wrong_password\"}");
            } else {
                user.password = newPassword;
                user.passwordExpired = false;
                StubServer.json(ex, 200, "{}");
            }
        } else if (!"password".equals(StubServer.param(p, "grant_type"))) {
            // A request with no grant_type at all also lands here as unsupported_grant_type. OAuth
            // 2.0 answers a missing required parameter with invalid_request instead.
            StubServer.json(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (user == null || user.passwordExpired || user.password.isEmpty()
                || !user.password.equals(StubServer.param(p, "password"))) {
            StubServer.json(ex, 400, "{\"error\":\"invalid_grant\"}");
        } else {
            Token token = new Token();
            token.user = user.name;
            token.client = client;
            token.expiry = System.currentTimeMillis() + tokenSeconds * 1000L;
            String value = UUID.randomUUID().toString();
            tokens.put(value, token);
            StubServer.json(ex, 200, new JSONObject().put("access_token", value).put("token_type", "bearer")
                    .put("expires_in", tokenSeconds).put("scope", "user").toString());
        }
    }

    /** Whether a device key, base64 of "mac:sign", is signed for the client: sign = md5(client:md5(mac:client)). */
    private static boolean signedFor(String key, String client) {
        try {
            String pair = new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
            String mac = pair.substring(0, pair.lastIndexOf(':'));
            return pair.substring(pair.lastIndexOf(':') + 1).equalsIgnoreCase(md5(client + ":" + md5(mac + ":" + client)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client id of a valid Basic answer, or null. */
    private String client(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String id = pair.substring(0, colon);
        String secret = pair.substring(colon + 1);
        return secret.equals(clients.computeIfAbsent(id, k -> secret)) ? id : null;
    }

    private void prepaidCard(HttpExchange ex, Map<String, List<String>> p, Token token, User user) throws IOException, JSONException {
        String number = StubServer.param(p, "number");
        String planId = number == null ? null : cards.get(number);
        if (!token.client.equals(ex.getRequestHeaders().getFirst("client")) || !user.key.equals(ex.getRequestHeaders().getFirst("client-key"))) {
            StubServer.json(ex, 403, "{\"error\":\"wrong_device\"}");
        } else if (planId == null) {
            StubServer.json(ex, 404, "{\"error\":\"unknown_card\"}");
        } else if (!usedCards.add(number)) {
            StubServer.json(ex, 400, "{\"error\":\"card_used\"}");
        } else {
            addPlan(user, plans.get(planId), number);
            StubServer.json(ex, 200, new JSONObject().put("plan", planId).put("number", number).toString());
        }
    }

    private static void addPlan(User user, JSONObject plan, String card) throws JSONException {
        long now = System.currentTimeMillis();
        synchronized (user) {
            // The status text is "有效期至" and the expiry in UTC, as the home screen shows it.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            user.plans.add(new JSONObject().put("id", plan.getString("id")).put("status", "有效期至" + utc.format(new Date(now + 30L * 24 * 3600 * 1000)))
                    .put("company", plan.getJSONObject("company")).put("createdTime", now).put("appliedTime", now)
                    .put("scheduledApplyTime", now).put("expireTime", now + 30L * 24 * 3600 * 1000).put("prepaidCard", card)
                    .put("spec", plan.getJSONObject("spec")).put("productGroup", plan.getJSONObject("productGroup")));
        }
    }

    /** The user's plans with "valid" worked out from their expiry. */
    private static List<JSONObject> userPlans(User user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        synchronized (user) {
            for (JSONObject up : user.plans) {
                list.add(up.put("valid", up.getLong("expireTime") > System.currentTimeMillis()));
            }
        }
        return list;
    }

    private boolean entitled(User user, String packageId) throws JSONException {
        if (packageId.isEmpty()) {
            return true;
        }
        for (JSONObject up : userPlans(user)) {
            JSONArray pkgs = plans.get(up.getString("id")).getJSONArray("contentPackage");
            for (int i = 0; up.getBoolean("valid") && i < pkgs.length(); i++) {
                if (pkgs.getJSONObject(i).getString("id").equals(packageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The company's contents matching name (part of), type, any of the packages, and for every
     * other key any of its values among the values of that content property.
     */
    private List<JSONObject> search(String company, Map<String, List<String>> p) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : contents.values()) {
            boolean ok = companyOf(c).equals(company);
            for (Map.Entry<String, List<String>> e : p.entrySet()) {
                String k = e.getKey();
                if (k.equals("name")) {
                    ok &= c.getString("name").contains(e.getValue().get(0));
                } else if (k.equals("type")) {
                    ok &= e.getValue().contains(c.getString("type"));
                } else if (k.equals("package")) {
                    ok &= e.getValue().contains(packageOf(c));
                } else if (!k.equals("offset") && !k.equals("length") && !k.equals("access_token")) {
                    ok &= containsAny(values(c.opt(k)), e.getValue());
                }
            }
            if (ok) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.optString("id").compareTo(b.optString("id")));
        return list;
    }

    private static boolean containsAny(List<String> have, List<String> wanted) {
        for (String w : wanted) {
            if (have.contains(w)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> values(Object property) {
        List<String> v = new ArrayList<>();
        if (property instanceof JSONObject) {
            v.add(((JSONObject) property).optString("value"));
        } else if (property instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) property).length(); i++) {
                v.add(((JSONArray) property).optJSONObject(i).optString("value"));
            }
        }
        return v;
    }

    /** Answers {"total":N,"data":[...]} for the offset/length window of the list. */
    private static void page(HttpExchange ex, Map<String, List<String>> p, List<JSONObject> list) throws IOException, JSONException {
        String o = StubServer.param(p, "offset");
        String l = StubServer.param(p, "length");
        int from = Math.min(list.size(), o == null ? 0 : Integer.parseInt(o));
        int to = l == null ? list.size() : Math.min(list.size(), from + Integer.parseInt(l));
        JSONArray data = new JSONArray();
        for (JSONObject o2 : list.subList(from, to)) {
            data.put(o2);
        }
        StubServer.json(ex, 200, new JSONObject().put("total", list.size()).put("data", data).toString());
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    private static String companyOf(JSONObject o) throws JSONException {
        return o.getJSONObject("company").getString("id");
    }

    private static String packageOf(JSONObject content) throws JSONException {
        return content.has("package") ? content.getJSONObject("package").getString("id") : "";
    }
}
