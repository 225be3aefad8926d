// Stands in for the upload servers (see Backend.java): the token endpoint that the file uploader
// (app.upload2.UploadClient) and the log uploader (app.logupload.LogUploadTask), both with the
// models app.upload3.*, ask for a signed upload URL, the signed PUT that stores the file, and the
// log-fetch service of app.logupload.LogUploadManager: the status query that says whether the
// logs are wanted (app.upload.QueryResponse) and the result report (app.model.BaseResponse).
// Dart hands the app these URLs (tokenUrl, queryStatusUrl, updateResultUrl); the paths are below.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Uploads {
    public static final String TOKEN_PATH = "/upload/token";
    public static final String PUT_PREFIX = "/upload/put/";
    public static final String FILES_PREFIX = "/upload/files/";
    public static final String STATUS_PATH = "/logfetch/status";
    public static final String RESULT_PATH = "/logfetch/result";

    /** A file stored by a signed PUT. */
    public static final class StoredFile {
        public final String id;
        public final String type;
        public final String task;
        public final String opt;
        public final String contentType;
        /** The token request's query parameters (the device's common parameters). */
        public final Map<String, String> tokenParams;
        public final String effectUrl;
        public volatile long received;
        public volatile String md5;
        public volatile transient byte[] bytes;
        /** Where it was written (backend.upload.dir), or null. */
        public volatile String file;
        /** Declared in the token request (length, MD5 in Base64); checked on PUT when not 0 or empty. */
        public final long declaredLength;
        public final String declaredMd5Base64;
        final long expires;

        StoredFile(String id, String type, String task, String opt, String contentType, Map<String, String> tokenParams,
                   String effectUrl, long declaredLength, String declaredMd5Base64, long expires) {
            this.id = id;
            this.type = type;
            this.task = task;
            this.opt = opt;
            this.contentType = contentType;
            this.tokenParams = tokenParams;
            this.effectUrl = effectUrl;
            this.declaredLength = declaredLength;
            this.declaredMd5Base64 = declaredMd5Base64;
            this.expires = expires;
        }

        public boolean stored() {
            return bytes != null;
        }

        public int length() {
            return bytes == null ? 0 : bytes.length;
        }
    }

    /** A result report of the log uploader. */
    public static final class LogResult {
        public final long received;
        public final String appName;
        public final String url;
        public final Map<String, String> params;
        /** The stored file the url names, or null when it is not one of the backend's. */
        public final StoredFile file;

        LogResult(long received, String appName, String url, Map<String, String> params, StoredFile file) {
            this.received = received;
            this.appName = appName;
            this.url = url;
            this.params = params;
            this.file = file;
        }
    }

    private final Backend backend;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<LogResult> logResults = new ArrayList<>();
    private boolean logsWanted;

    Uploads(Backend backend) {
        this.backend = backend;
        random.nextBytes(secret);
        logsWanted = backend.settings.logsWanted;
    }

    void addRoutes() {
        backend.route("POST", TOKEN_PATH, this::token);
        backend.route("PUT", PUT_PREFIX, this::put);
        backend.route("GET", FILES_PREFIX, this::get);
        backend.route("POST", STATUS_PATH, this::status);
        backend.route("POST", RESULT_PATH, this::result);
        backend.route("GET", "/debug/uploads", req -> Backend.pretty(files()));
        backend.route("GET", "/debug/log-results", req -> Backend.pretty(logResults()));
        backend.route("GET", "/debug/logs-wanted", req -> {
            String on = req.query.get("on");
            if (on != null) setLogsWanted(on.equals("1") || on.equals("true"));
            return Backend.pretty(Collections.singletonMap("logsWanted", logsWanted()));
        });
    }

    /** Every file a token was handed out for, stored or not, oldest first. */
    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files.values());
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    public synchronized List<LogResult> logResults() {
        return new ArrayList<>(logResults);
    }

    /** Whether the status query answers status 1; a result report turns it off again. */
    public synchronized boolean logsWanted() {
        return logsWanted;
    }

    public synchronized void setLogsWanted(boolean wanted) {
        logsWanted = wanted;
        backend.log("logs " + (wanted ? "wanted: the next status query answers status 1" : "not wanted"));
    }

    // POST <tokenUrl>?<common params>, body {"resource":[{"type","length","md5"(Base64),"task"[,"opt"]}]} ->
    // {"dm_error":0,"error_msg":"","response":[{"method":"PUT","url":<signed PUT URL>,
    //   "effect_url":<GET URL of the stored file>,"md5":..,"headers":{"Content-Type":[..][,"Content-MD5":[..]]}}]}
    // one entry per resource; a request without a resource is refused with dm_error 400.
    private Backend.Reply token(Backend.Req req) {
        JsonElement body = req.json();
        JsonElement resource = body != null && body.isJsonObject() ? body.getAsJsonObject().get("resource") : null;
        List<JsonObject> wanted = new ArrayList<>();
        if (resource != null && resource.isJsonArray()) {
            for (JsonElement e : (JsonArray) resource) if (e.isJsonObject()) wanted.add(e.getAsJsonObject());
        }
        if (wanted.isEmpty()) {
            backend.log("token refused: no resource in the request body: " + req.text());
            return tokenReply(400, 400, "no resource in the token request", Collections.emptyList());
        }
        List<Map<String, Object>> response = new ArrayList<>();
        for (JsonObject r : wanted) {
            String type = str(r, "type");
            String md5 = str(r, "md5");
            long length = r.has("length") && r.get("length").isJsonPrimitive() ? r.get("length").getAsLong() : 0;
            String id = newId();
            long expires = System.currentTimeMillis() + backend.settings.tokenTtlSeconds * 1000L;
            String contentType = contentType(type);
            String effectUrl = backend.baseUrl() + FILES_PREFIX + id;
            StoredFile f = new StoredFile(id, type, str(r, "task"), str(r, "opt"), contentType,
                    Collections.unmodifiableMap(new LinkedHashMap<>(req.query)), effectUrl, length, md5, expires);
            synchronized (this) {
                files.put(id, f);
            }
            Map<String, List<String>> headers = new LinkedHashMap<>();
            headers.put("Content-Type", List.of(contentType));
            if (!md5.isEmpty()) headers.put("Content-MD5", List.of(md5));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("method", "PUT");
            entry.put("url", backend.baseUrl() + PUT_PREFIX + id + "?expires=" + expires + "&sign=" + sign(id, expires));
            entry.put("effect_url", effectUrl);
            entry.put("md5", md5);
            entry.put("headers", headers);
            response.add(entry);
            backend.log("token: " + id + " for type=" + type + " length=" + length + " task=" + f.task);
        }
        return tokenReply(200, 0, "", response);
    }

    private static Backend.Reply tokenReply(int status, int dmError, String msg, List<Map<String, Object>> response) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dm_error", dmError);
        m.put("error_msg", msg);
        m.put("response", response);
        return Backend.Reply.json(status, m);
    }

    // PUT /upload/put/<id>?expires=<ms>&sign=<hex HMAC-SHA256 of "<id>|<expires>">, body the file ->
    // 200 {"dm_error":0,...}; 403 on a bad or expired signature, 404 for an id never handed out,
    // 409 when already stored, 400 when Content-MD5 or the length declared for the token differ.
    private Backend.Reply put(Backend.Req req) throws IOException {
        String id = req.path.substring(PUT_PREFIX.length());
        StoredFile f = file(id);
        if (f == null) return refuse(404, "no upload token for " + id);
        long expires;
        try {
            expires = Long.parseLong(req.query.getOrDefault("expires", ""));
        } catch (NumberFormatException e) {
            return refuse(403, "unsigned PUT for " + id);
        }
        if (!MessageDigest.isEqual(sign(id, expires).getBytes(), req.query.getOrDefault("sign", "").getBytes())
                || expires != f.expires) {
            return refuse(403, "bad signature on the PUT for " + id);
        }
        if (System.currentTimeMillis() > expires) return refuse(403, "the PUT URL for " + id + " has expired");
        if (f.stored()) return refuse(409, id + " is stored already");
        byte[] body = req.body;
        String contentMd5 = req.headers.getFirst("Content-MD5");
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (contentMd5 != null && !contentMd5.isEmpty() && !contentMd5.equals(Base64.getEncoder().encodeToString(digest))) {
            return refuse(400, "Content-MD5 " + contentMd5 + " does not match the body of " + id);
        }
        if (f.declaredLength > 0 && f.declaredLength != body.length) {
            return refuse(400, "the token was for " + f.declaredLength + " bytes, the PUT of " + id + " has " + body.length);
        }
        if (backend.settings.uploadDir != null) {
            File dir = backend.settings.uploadDir;
            dir.mkdirs();
            File out = new File(dir, id + ("log".equals(f.type) ? ".zip" : ".bin"));
            Files.write(out.toPath(), body);
            f.file = out.getPath();
        }
        f.md5 = Backend.md5Hex(body);
        f.received = System.currentTimeMillis();
        f.bytes = body;
        backend.log("stored " + id + ": " + body.length + " bytes, type=" + f.type + ", md5 " + f.md5
                + (f.file != null ? ", " + f.file : "") + "; " + f.effectUrl);
        return Backend.Reply.result(200, 0, "");
    }

    // GET /upload/files/<id> -> the stored bytes (the effect_url handed out with the token).
    private Backend.Reply get(Backend.Req req) {
        StoredFile f = file(req.path.substring(FILES_PREFIX.length()));
        if (f == null || !f.stored()) return Backend.Reply.result(404, 404, "no such stored file");
        return new Backend.Reply(200, f.contentType, f.bytes);
    }

    // POST <queryStatusUrl>?<device params>, body {"app_name":..} ->
    // {"dm_error":0,"error_msg":"","data":{"status":1 when logs are wanted, else 0}}
    private Backend.Reply status(Backend.Req req) {
        int status = logsWanted() ? 1 : 0;
        backend.log("log status query from app_name=" + appName(req) + ": status " + status);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dm_error", 0);
        m.put("error_msg", "");
        m.put("data", Collections.singletonMap("status", status));
        return Backend.Reply.json(200, m);
    }

    // POST <updateResultUrl>?<device params>, body {"app_name":..,"result":{"url":<effect_url>}} ->
    // {"dm_error":0,"error_msg":""}; kept, and the logs are no longer wanted.
    private Backend.Reply result(Backend.Req req) {
        JsonElement body = req.json();
        JsonElement result = body != null && body.isJsonObject() ? body.getAsJsonObject().get("result") : null;
        String url = result != null && result.isJsonObject() ? str(result.getAsJsonObject(), "url") : "";
        if (url.isEmpty()) {
            backend.log("log result without result.url refused: " + req.text());
            return Backend.Reply.result(400, 400, "no result.url in the report");
        }
        StoredFile file = null;
        if (url.startsWith(backend.baseUrl() + FILES_PREFIX)) {
            file = file(url.substring((backend.baseUrl() + FILES_PREFIX).length()));
        }
        synchronized (this) {
            logResults.add(new LogResult(System.currentTimeMillis(), appName(req), url,
                    Collections.unmodifiableMap(new LinkedHashMap<>(req.query)), file));
            logsWanted = false;
        }
        backend.log("log result from app_name=" + appName(req) + ": " + url
                + (file == null ? " (not a file stored here)" : " (" + file.length() + " bytes stored)"));
        return Backend.Reply.result(200, 0, "");
    }

    private Backend.Reply refuse(int status, String why) {
        backend.log("PUT refused (" + status + "): " + why);
        return Backend.Reply.result(status, status, why);
    }

    private static String appName(Backend.Req req) {
        JsonElement body = req.json();
        return body != null && body.isJsonObject() ? str(body.getAsJsonObject(), "app_name") : "";
    }

    private static String contentType(String type) {
        if (type.contains("/")) return type;
        return "log".equals(type) ? "application/zip" : "application/octet-stream";
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private String newId() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String sign(String id, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal((id + "|" + expires).getBytes())) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
