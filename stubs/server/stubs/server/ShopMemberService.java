/*
 * Stand-in for the shop-member API (Host 203.0.113.10, /shop/API/Shop_API.aspx) and the member
 * channel list (tv.example, /api/API/NewAPI.aspx?action=TVchannel). Not the real services: members,
 * passwords, tokens, verify codes, wallets and channel plans live in memory and each answer is
 * computed from the request. It is reached only through the proxy setting. Coins and channel plans
 * are bought elsewhere: only a test's own deposit() or grantPlan() adds them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Answers the member API and channel-list requests from maps held in memory: handle dispatches on
 * the request path and the action parameter, and it is synchronized with the test-side methods so
 * both see one state. A member is created by register and gets a token from login, and that token
 * then selects the member for userinfo, useredit, pwdedit, wallet and the channel list.
 * forgotverify and forgotchange reset a password through a six-digit code that lasts ten minutes.
 * Wallet balances are summed from the ledger on each call, and a channel group is unlocked for the
 * free key or when a granted plan's dates, compared as digit strings, cover the date asked.
 */
public final class ShopMemberService implements StubServer.Service {

    /** The instance the server runs, for a test's own calls. */
    public static volatile ShopMemberService current;

    private static final String[] FIELDS = {"country", "name", "gender", "identity", "birthday", "phone", "postid", "address", "email", "recommend"};
    private static final String DEFAULT_KEY = "FREE";

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, JSONArray> channels = new LinkedHashMap<>();
    private final Random random = new Random();

    private static final class Member {
        String userId, pwd, token, code;
        long codeExpires;
        final Map<String, String> info = new LinkedHashMap<>();
        final List<JSONObject> ledger = new ArrayList<>();
        final List<JSONObject> plans = new ArrayList<>();
    }

    public ShopMemberService() {
        current = this;
        channels.put(DEFAULT_KEY, group(1, "News", 101, "News 24", "001"));
        channels.put("SPORT", group(2, "Sports", 201, "Sports 1", "101"));
    }

    private static JSONArray group(int id, String name, int channelId, String channel, String num) {
        try {
            return new JSONArray().put(new JSONObject().put("id", id).put("name", name).put("channels", new JSONArray()
                    .put(new JSONObject().put("id", channelId).put("name", channel).put("num", num)
                            .put("url", "http://tv.example/live/" + channelId + ".m3u8").put("icon", "http://tv.example/icon/" + channelId + ".png"))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own top-up: coins of the three kinds enter the member's wallet. */
    public synchronized void deposit(String userId, int uni, int consume, int company, String note) throws JSONException {
        Member m = members.get(userId);
        m.ledger.add(new JSONObject().put("uni", uni).put("consume", consume).put("company", company).put("note", note)
                .put("create_time", format(new Date())).put("in_out", "in").put("keep", String.valueOf(balance(m, "uni") + uni)));
    }

    /** A test's own purchase: the member may watch the channels of key between the two dates (yyyy-MM-dd). */
    public synchronized void grantPlan(String userId, String key, String start, String end, String name) throws JSONException {
        members.get(userId).plans.add(new JSONObject().put("key", key).put("starttime", start).put("endtime", end).put("name", name));
    }

    /** The verify code the member was sent for a forgotten password. */
    public synchronized String verifyCode(String userId) {
        return members.get(userId).code;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.params(ex);
        String action = String.valueOf(StubServer.param(p, "action"));
        String path = ex.getRequestURI().getPath();
        Member byToken = null;
        for (Member m : members.values()) {
            if (m.token != null && m.token.equals(StubServer.param(p, "token"))) byToken = m;
        }
        try {
            JSONObject out = new JSONObject();
            if (path.equals("/api/API/NewAPI.aspx") && action.equals("TVchannel")) {
                channels(out, byToken, StubServer.param(p, "key"), String.valueOf(StubServer.param(p, "date")));
            } else if (!path.equals("/shop/API/Shop_API.aspx")) {
                StubServer.reply(ex, 404, "text/plain", "no page " + path);
                return;
            } else if (action.equals("register")) {
                String id = StubServer.param(p, "user_id");
                if (id == null || id.isEmpty() || StubServer.param(p, "pwd") == null || StubServer.param(p, "pwd").isEmpty()) {
                    out.put("status", "user_id and pwd are required");
                } else if (members.containsKey(id)) {
                    out.put("status", "account exists");
                } else {
                    Member m = new Member();
                    m.userId = id;
                    m.pwd = StubServer.param(p, "pwd");
                    edit(m, p);
                    members.put(id, m);
                    out.put("status", "success");
                }
            } else if (action.equals("login")) {
                Member m = members.get(StubServer.param(p, "user_id"));
                if (m == null || !m.pwd.equals(StubServer.param(p, "pwd"))) {
                    out.put("status", m == null ? "no such account" : "wrong password");
                } else {
                    m.token = UUID.randomUUID().toString();
                    out.put("token", m.token);
                }
            } else if (action.equals("forgotverify")) {
                Member m = null;
                for (Member x : members.values()) {
                    if (String.valueOf(x.info.get("identity")).equals(StubServer.param(p, "identity"))
                            && String.valueOf(x.info.get("birthday")).equals(StubServer.param(p, "birthday"))) m = x;
                }
                if (m == null) {
                    out.put("status", "identity and birthday match no member");
                } else {
                    m.code = String.format("%06d", random.nextInt(1000000));
                    m.codeExpires = System.currentTimeMillis() + 600000;
                    out.put("status", "success").put("expiredtime", format(new Date(m.codeExpires)));
                }
            } else if (action.equals("forgotchange")) {
                Member m = members.get(StubServer.param(p, "account"));
                if (m == null || m.code == null || !m.code.equals(StubServer.param(p, "verifycode")) || m.codeExpires < System.currentTimeMillis()) {
                    out.put("status", "verify code is wrong or expired");
                } else {
                    m.pwd = StubServer.param(p, "pwd");
                    m.code = null;
                    out.put("status", "success");
                }
            } else if (action.equals("system")) {
                out.put("defaultkey", DEFAULT_KEY).put("msg2", "Members watch the " + channels.get(DEFAULT_KEY).getJSONObject(0).getString("name") + " channels free");
            } else if (byToken == null) {
                out.put("status", "token invalid");
            } else if (action.equals("userinfo")) {
                out.put("user_id", byToken.userId).put("lastedit", byToken.info.get("lastedit")).put("project", new JSONArray(byToken.plans));
                for (String f : FIELDS) out.put(f, String.valueOf(byToken.info.getOrDefault(f, "")));
            } else if (action.equals("useredit")) {
                edit(byToken, p);
                out.put("status", "success");
            } else if (action.equals("pwdedit") && StubServer.param(p, "pwd") != null && !StubServer.param(p, "pwd").isEmpty()) {
                byToken.pwd = StubServer.param(p, "pwd");
                out.put("status", "success");
            } else if (action.equals("wallet")) {
                out.put("uni", balance(byToken, "uni")).put("consume", balance(byToken, "consume"))
                        .put("company", balance(byToken, "company")).put("detail", new JSONArray(byToken.ledger));
            } else {
                out.put("status", "unknown action or missing value");
            }
            StubServer.json(ex, 200, out.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One data element per plan key asked for: the free key's groups, then the key's own, locked unless a plan covers the date. */
    private void channels(JSONObject out, Member m, String key, String date) throws JSONException {
        if (m == null) {
            out.put("status", "token invalid");
            return;
        }
        JSONArray data = new JSONArray();
        for (String k : new String[]{DEFAULT_KEY, key}) {
            if (channels.containsKey(k) && (data.length() == 0 || !k.equals(DEFAULT_KEY))) {
                boolean open = k.equals(DEFAULT_KEY);
                for (JSONObject plan : m.plans) {
                    String day = date.replaceAll("\\D", "");
                    open |= plan.getString("key").equals(k) && plan.getString("starttime").replaceAll("\\D", "").compareTo(day) <= 0
                            && plan.getString("endtime").replaceAll("\\D", "").compareTo(day) >= 0;
                }
                JSONArray groups = new JSONArray(channels.get(k).toString());
                for (int i = 0; i < groups.length(); i++) groups.getJSONObject(i).put("islock", open ? "N" : "Y");
                data.put(new JSONObject().put("Group", groups));
            }
        }
        out.put("data", data);
    }

    private static void edit(Member m, Map<String, List<String>> p) {
        for (String f : FIELDS) {
            if (p.containsKey(f)) m.info.put(f, StubServer.param(p, f));
        }
        m.info.put("lastedit", format(new Date()));
    }

    private static int balance(Member m, String kind) throws JSONException {
        int sum = 0;
        for (JSONObject e : m.ledger) sum += e.getString("in_out").equals("in") ? e.getInt(kind) : -e.getInt(kind);
        return sum;
    }

    private static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
