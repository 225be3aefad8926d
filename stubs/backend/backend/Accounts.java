// Stands in for the account servers (see Backend.java). Client: account.AccountApi, whose request
// classes name their ServiceInfo key in @ApiUrl; request.NvwaRequests sends request() as a GET with
// the fields in the query and requestDirect() as a POST with the fields as a JSON body, each with
// the common parameters (ReportParams: uid and sid of the session) in the query. Every answer is
// the envelope that app.obronix.parser.ResponseParser reads (response.ApiResponse):
// {"dm_error":0,"error_msg":"","data":{...}}, dm_error other than 0 with error_msg on failure.
// Phones come RSA-encrypted with the app's public key (tech.fenmeria.user.util.UserTokenUtil: hex of
// RSA/ECB/PKCS1 over "<area code>-<number>"); the backend reads them with the private key beside
// it, or takes them as sent when they are not hex or there is no key.
// All state is the backend's own: codes it sends (6 digits, logged, single use, 5 minutes), the
// accounts (uid, phone, password hash as sent, profile), sessions (sid, until logout, logoff or
// backend.session.ttl), password tokens and rebind sequence ids.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public final class Accounts {
    /** ServiceInfo key to the path it is served at. */
    static final Map<String, String> PATHS = new LinkedHashMap<>();

    static {
        for (String key : new String[]{"PHONE_SEND_CODE", "ACCOUNT_PHONE_LOGIN", "ACCOUNT_STATUS_CHECK",
                "ACCOUNT_PASSWORD_LOGIN", "ACCOUNT_PASSWORD_SET_SEND_CODE", "ACCOUNT_PASSWORD_SET_CHECK_CODE",
                "ACCOUNT_PASSWORD_SET", "ACCOUNT_SESSION_CHECK", "USERCETER_SESSION_LOGOUT", "ACCOUNT_LOGOFF",
                "USER_VISITOR_LOGIN", "USER_PROFILE_GET", "USER_PROFILE_UPDATE_V2", "BIND_SEND_CODE",
                "BIND_CHECK_CODE", "REBIND_SEND_CUR_CODE", "REBIND_CHECK_CUR_CODE", "REBIND_SEND_NEW_CODE",
                "REBIND_CHECK_NEW_CODE"}) {
            PATHS.put(key, "/account/" + key.toLowerCase());
        }
    }

    public static final int BAD_PARAMS = 400;
    public static final int WRONG_CODE = 601;
    public static final int WRONG_PASSWORD = 602;
    public static final int NO_ACCOUNT = 603;
    public static final int NOT_LOGGED_IN = 604;
    public static final int PHONE_TAKEN = 606;

    public static final class Account {
        public final long uid;
        /** "<area code>-<number>" as decrypted; null for a visitor without a phone. */
        public String phone;
        /** As the client sends it (its own hash). */
        public String password;
        public final JsonObject profile = new JsonObject();

        Account(long uid) {
            this.uid = uid;
            profile.addProperty("nick", "user" + uid);
            profile.addProperty("portrait", "");
            profile.addProperty("gender", 0);
        }
    }

    private static final class Code {
        final String key;
        final String phone;
        final String code;
        final long expires;

        Code(String key, String phone, String code, long expires) {
            this.key = key;
            this.phone = phone;
            this.code = code;
            this.expires = expires;
        }
    }

    private static final class Session {
        final long uid;
        final long expires;

        Session(long uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey key;
    private final Map<String, Account> byPhone = new LinkedHashMap<>();
    private final Map<Long, Account> byUid = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Password-set token to the phone it was issued for; rebind seq_id to the uid. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Long> seqIds = new LinkedHashMap<>();
    private long nextUid = 10001;

    Accounts(Backend backend) {
        this.backend = backend;
        this.key = loadKey(new File(backend.settings.rsaKey));
    }

    void addRoutes() {
        for (Map.Entry<String, String> e : PATHS.entrySet()) {
            String key = e.getKey();
            Backend.Route route = req -> handle(key, req);
            backend.route("GET", e.getValue(), route);
            backend.route("POST", e.getValue(), route);
        }
        backend.route("GET", "/debug/accounts", req -> Backend.pretty(overview()));
        backend.route("GET", "/debug/accounts/expire", req -> {
            expireSessions();
            return Backend.pretty(overview());
        });
    }

    /** The code sent with this request_id, or null once it was used or never sent. */
    public synchronized String code(String requestId) {
        Code c = codes.get(requestId);
        return c == null ? null : c.code;
    }

    /** The last open code sent to this phone ("<area code>-<number>"), or null. */
    public synchronized String lastCode(String phone) {
        String code = null;
        for (Code c : codes.values()) {
            if (c.phone.equals(phone)) code = c.code;
        }
        return code;
    }

    /** Ends every session, as their expiry would. */
    public synchronized void expireSessions() {
        sessions.clear();
        backend.log("account: every session ended");
    }

    private synchronized Backend.Reply handle(String key, Backend.Req req) {
        Map<String, String> p = new LinkedHashMap<>(req.query);
        JsonElement body = req.json();
        if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
        String phone = phone(p.containsKey("phone") ? p.get("phone") : p.get("account"));
        Session session = session(req.query.get("sid"));
        Account me = session == null ? null : byUid.get(session.uid);
        switch (key) {
            case "PHONE_SEND_CODE":
            case "BIND_SEND_CODE":
            case "ACCOUNT_PASSWORD_SET_SEND_CODE":
                if (key.equals("BIND_SEND_CODE") && me == null) return error(NOT_LOGGED_IN, "未登录");
                return sendCode(key, phone);
            case "REBIND_SEND_CUR_CODE":
                if (me == null) return error(NOT_LOGGED_IN, "未登录");
                if (phone == null || !phone.equals(me.phone)) return error(BAD_PARAMS, "不是当前绑定的手机号");
                return sendCode(key, phone);
            case "REBIND_SEND_NEW_CODE": {
                if (me == null) return error(NOT_LOGGED_IN, "未登录");
                Long seqUid = seqIds.get(p.get("seq_id"));
                if (seqUid == null || seqUid != me.uid) return error(BAD_PARAMS, "seq_id无效");
                Account owner = phone == null ? null : byPhone.get(phone);
                if (owner != null && owner != me && !"1".equals(p.get("force"))) return error(PHONE_TAKEN, "手机号已绑定其他账号");
                return sendCode(key, phone);
            }
            case "ACCOUNT_PHONE_LOGIN": {
                String wrong = checkCode("PHONE_SEND_CODE", p, phone);
                if (wrong != null) return error(WRONG_CODE, wrong);
                Account a = byPhone.get(phone);
                if (a == null) {
                    a = newAccount();
                    a.phone = phone;
                    byPhone.put(phone, a);
                }
                return ok(login(a));
            }
            case "USER_VISITOR_LOGIN":
                return ok(login(newAccount()));
            case "ACCOUNT_STATUS_CHECK": {
                Account a = phone == null ? null : byPhone.get(phone);
                boolean supported = a != null && (!"password".equals(p.get("target_type")) || a.password != null);
                return ok(single("check_type", new JsonPrimitive(supported ? 1 : 0)));
            }
            case "ACCOUNT_PASSWORD_LOGIN": {
                Account a = phone == null ? null : byPhone.get(phone);
                if (a == null) return error(NO_ACCOUNT, "账号不存在");
                if (a.password == null || !a.password.equals(p.get("password"))) return error(WRONG_PASSWORD, "密码错误");
                return ok(login(a));
            }
            case "ACCOUNT_PASSWORD_SET_CHECK_CODE": {
                String wrong = checkCode("ACCOUNT_PASSWORD_SET_SEND_CODE", p, phone);
                if (wrong != null) return error(WRONG_CODE, wrong);
                String token = hex(16);
                tokens.put(token, phone);
                return ok(single("token", new JsonPrimitive(token)));
            }
            case "ACCOUNT_PASSWORD_SET": {
                String tokenPhone = tokens.remove(p.get("token"));
                if (tokenPhone == null || !tokenPhone.equals(phone)) return error(BAD_PARAMS, "token无效");
                Account a = byPhone.get(phone);
                if (a == null) {
                    a = newAccount();
                    a.phone = phone;
                    byPhone.put(phone, a);
                }
                a.password = p.get("password");
                backend.log("account: password set for uid " + a.uid);
                return ok(new JsonObject());
            }
            case "ACCOUNT_SESSION_CHECK": {
                String sid = req.query.get("sid");
                if (sid == null || sid.isEmpty() || sid.equals("null")) return error(NOT_LOGGED_IN, "未登录");
                JsonObject data = single("sid", new JsonPrimitive(sid));
                data.addProperty("valid", me != null);
                return ok(data);
            }
            default:
                break;
        }
        // The rest act on the session's account.
        if (me == null) return error(NOT_LOGGED_IN, "未登录");
        switch (key) {
            case "USERCETER_SESSION_LOGOUT":
                sessions.remove(req.query.get("sid"));
                backend.log("account: uid " + me.uid + " logged out");
                return ok(new JsonObject());
            case "ACCOUNT_LOGOFF":
                sessions.values().removeIf(s -> s.uid == me.uid);
                byUid.remove(me.uid);
                if (me.phone != null) byPhone.remove(me.phone);
                backend.log("account: uid " + me.uid + " deleted");
                return ok(new JsonObject());
            case "USER_PROFILE_GET":
                return ok(userModel(me));
            case "USER_PROFILE_UPDATE_V2": {
                if (body == null || !body.isJsonObject()) return error(BAD_PARAMS, "资料为空");
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                    if (e.getKey().equals("profile") && e.getValue().isJsonObject()) {
                        for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
                            me.profile.add(f.getKey(), f.getValue());
                        }
                    } else if (!e.getKey().equals("uid") && !e.getKey().equals("sid") && !e.getKey().equals("bind_info")) {
                        me.profile.add(e.getKey(), e.getValue());
                    }
                }
                return ok(userModel(me));
            }
            case "BIND_CHECK_CODE":
            case "REBIND_CHECK_NEW_CODE": {
                String wrong = checkCode(key.startsWith("BIND") ? "BIND_SEND_CODE" : "REBIND_SEND_NEW_CODE", p, phone);
                if (wrong != null) return error(WRONG_CODE, wrong);
                Account owner = byPhone.get(phone);
                if (owner != null && owner != me) {
                    if (key.startsWith("BIND")) return error(PHONE_TAKEN, "手机号已绑定其他账号");
                    owner.phone = null;
                }
                if (me.phone != null) byPhone.remove(me.phone);
                me.phone = phone;
                byPhone.put(phone, me);
                JsonObject data = new JsonObject();
                data.add("bind_info", bindInfo(me));
                return ok(data);
            }
            case "REBIND_CHECK_CUR_CODE": {
                String wrong = checkCode("REBIND_SEND_CUR_CODE", p, phone);
                if (wrong != null) return error(WRONG_CODE, wrong);
                String seqId = hex(8);
                seqIds.put(seqId, me.uid);
                return ok(single("seq_id", new JsonPrimitive(seqId)));
            }
            default:
                return error(BAD_PARAMS, "unknown " + key);
        }
    }

    private Backend.Reply sendCode(String key, String phone) {
        if (phone == null || phone.isEmpty()) return error(BAD_PARAMS, "手机号为空");
        String requestId = hex(8);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(requestId, new Code(key, phone, code, System.currentTimeMillis() + 5 * 60_000));
        backend.log("account: code " + code + " for " + phone + " (" + key + ", request_id " + requestId + ")");
        return ok(single("request_id", new JsonPrimitive(requestId)));
    }

    /** Null when the code matches the one sent for this request_id, phone and purpose (then used up). */
    private String checkCode(String sentBy, Map<String, String> p, String phone) {
        Code c = codes.get(p.get("request_id"));
        if (c == null || !c.key.equals(sentBy) || !c.phone.equals(phone) || c.expires < System.currentTimeMillis()) {
            return "验证码已失效，请重新获取";
        }
        if (!c.code.equals(p.get("code"))) {
            return "验证码错误";
        }
        codes.remove(p.get("request_id"));
        return null;
    }

    private Account newAccount() {
        Account a = new Account(nextUid++);
        byUid.put(a.uid, a);
        return a;
    }

    /** A new session; the login result: the user model with sid and a password token. */
    private JsonObject login(Account a) {
        String sid = hex(16);
        sessions.put(sid, new Session(a.uid, System.currentTimeMillis() + backend.settings.sessionTtlSeconds * 1000L));
        JsonObject data = userModel(a);
        data.addProperty("sid", sid);
        if (a.phone != null) {
            String token = hex(16);
            tokens.put(token, a.phone);
            data.addProperty("token", token);
        }
        backend.log("account: uid " + a.uid + " logged in, sid " + sid);
        return data;
    }

    private Session session(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(sid);
            return null;
        }
        return s != null && byUid.containsKey(s.uid) ? s : null;
    }

    private JsonObject userModel(Account a) {
        JsonObject m = new JsonObject();
        m.addProperty("uid", a.uid);
        m.add("profile", a.profile.deepCopy());
        m.add("bind_info", bindInfo(a));
        return m;
    }

    private static JsonElement bindInfo(Account a) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (a.phone != null) {
            Map<String, Object> phone = new LinkedHashMap<>();
            phone.put("uid", a.uid);
            phone.put("unionid", a.phone.substring(a.phone.lastIndexOf('-') + 1));
            phone.put("plat", "phone");
            list.add(phone);
        }
        return Backend.GSON.toJsonTree(list);
    }

    /** The phone as the client means it: decrypted when it is RSA hex and there is a key. */
    private String phone(String sent) {
        if (sent == null || key == null || !sent.matches("([0-9a-f]{2})+") || sent.length() < 128) {
            return sent;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = new byte[sent.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(sent.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return sent;
        }
    }

    private PrivateKey loadKey(File file) {
        try {
            String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            backend.log("account: no RSA key at " + file + " (" + e + "): phones are taken as sent");
            return null;
        }
    }

    private synchronized Map<String, Object> overview() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Account a : byUid.values()) {
            Map<String, Object> am = new LinkedHashMap<>();
            am.put("uid", a.uid);
            am.put("phone", a.phone);
            am.put("password", a.password != null);
            am.put("profile", a.profile);
            accounts.add(am);
        }
        m.put("accounts", accounts);
        List<String> open = new ArrayList<>();
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            open.add(e.getValue().code + " for " + e.getValue().phone + " (" + e.getValue().key + ", request_id " + e.getKey() + ")");
        }
        m.put("codes", open);
        Map<String, Long> live = new LinkedHashMap<>();
        for (Map.Entry<String, Session> e : sessions.entrySet()) live.put(e.getKey(), e.getValue().uid);
        m.put("sessions", live);
        return m;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JsonObject single(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static Backend.Reply ok(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("dm_error", 0);
        envelope.addProperty("error_msg", "");
        envelope.add("data", data);
        return Backend.Reply.json(200, envelope);
    }

    private static Backend.Reply error(int code, String message) {
        return Backend.Reply.result(200, code, message);
    }
}
