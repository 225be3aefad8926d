// Stands in for the IM's media upload servers (see Backend.java): the ServiceInfo keys
// IMAGE_UPLOAD_IM (app.im.ImageUploadApi, and MediaUploadApi's legacy request) and MEDIA_UPLOAD
// (app.im.MediaUploadApi), which app.chat.ImChatRepository calls before it sends an image or a
// voice message. The client (request.RequestParams and requestbuilder.UploadRequestBuilder, sent by
// IKNetworkManager.downloadFile) PUTs the file itself as the body, with the type guessed from its
// name as Content-Type, to the key's URL with the common parameters (ReportParams, the uid among
// them) in the query, and MEDIA_UPLOAD's suffix as "sufix" there too. It reads the answer through
// app.obronix.parser.ResponseParser: {"dm_error":0,"error_msg":"","data":{"url":..}}
// (app.im.message.ResourceUrl), the URL it then sends as the message's content. The file is kept
// (in memory, and in backend.upload.dir when set) and served back at that URL.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Media {
    public static final String IMAGE_PATH = "/media/upload/image";
    public static final String MEDIA_PATH = "/media/upload";
    public static final String FILES_PREFIX = "/media/files/";

    /** ServiceInfo key to the path it is served at. */
    static final Map<String, String> PATHS = new LinkedHashMap<>();

    static {
        PATHS.put("IMAGE_UPLOAD_IM", IMAGE_PATH);
        PATHS.put("MEDIA_UPLOAD", MEDIA_PATH);
    }

    /** A file uploaded through one of the two keys. */
    public static final class StoredMedia {
        /** The name it is served under: a random id and the file's extension. */
        public final String name;
        public final String key;
        public final String uid;
        public final String contentType;
        public final String url;
        public final String md5;
        public final long received;
        public final transient byte[] bytes;
        /** Where it was written (backend.upload.dir), or null. */
        public final String file;

        StoredMedia(String name, String key, String uid, String contentType, String url, byte[] bytes, String file) {
            this.name = name;
            this.key = key;
            this.uid = uid;
            this.contentType = contentType;
            this.url = url;
            this.md5 = Backend.md5Hex(bytes);
            this.received = System.currentTimeMillis();
            this.bytes = bytes;
            this.file = file;
        }
    }

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, StoredMedia> files = new LinkedHashMap<>();

    Media(Backend backend) {
        this.backend = backend;
    }

    void addRoutes() {
        backend.route("PUT", IMAGE_PATH, req -> upload("IMAGE_UPLOAD_IM", req));
        backend.route("PUT", MEDIA_PATH, req -> upload("MEDIA_UPLOAD", req));
        backend.route("GET", FILES_PREFIX, this::get);
        backend.route("GET", "/debug/media", req -> Backend.pretty(files()));
    }

    /** Every file uploaded, oldest first. */
    public synchronized List<StoredMedia> files() {
        return new ArrayList<>(files.values());
    }

    /** The file this URL (or name) serves, or null. */
    public synchronized StoredMedia file(String urlOrName) {
        return files.get(urlOrName.substring(urlOrName.lastIndexOf('/') + 1));
    }

    // PUT <key's URL>?<common params>[&sufix=<extension>], body the file, Content-Type its type ->
    // {"dm_error":0,"error_msg":"","data":{"url":"<base>/media/files/<id>.<extension>"}};
    // an empty body is refused with dm_error 400.
    private Backend.Reply upload(String key, Backend.Req req) throws IOException {
        if (req.body.length == 0) {
            backend.log("media: empty upload to " + key + " refused");
            return Backend.Reply.result(200, 400, "empty file");
        }
        String contentType = req.headers.getFirst("Content-Type");
        if (contentType == null || contentType.isEmpty()) contentType = "application/octet-stream";
        String ext = extension(req.query.getOrDefault("sufix", ""), contentType);
        String name = newId() + (ext.isEmpty() ? "" : "." + ext);
        String file = null;
        if (backend.settings.uploadDir != null) {
            File dir = backend.settings.uploadDir;
            dir.mkdirs();
            File out = new File(dir, name);
            Files.write(out.toPath(), req.body);
            file = out.getPath();
        }
        String url = backend.baseUrl() + FILES_PREFIX + name;
        StoredMedia m = new StoredMedia(name, key, req.query.getOrDefault("uid", ""), contentType, url, req.body, file);
        synchronized (this) {
            files.put(name, m);
        }
        backend.log("media: " + key + " from uid " + m.uid + ": " + req.body.length + " bytes, " + contentType
                + ", md5 " + m.md5 + (file != null ? ", " + file : "") + "; " + url);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("dm_error", 0);
        o.put("error_msg", "");
        o.put("data", Collections.singletonMap("url", url));
        return Backend.Reply.json(200, o);
    }

    // GET /media/files/<name> -> the stored bytes with their Content-Type.
    private Backend.Reply get(Backend.Req req) {
        StoredMedia m = file(req.path);
        if (m == null) return Backend.Reply.result(404, 404, "no such media file");
        return new Backend.Reply(200, m.contentType, m.bytes);
    }

    /** The suffix the client sent, else the one its Content-Type names ("image/jpeg" -> "jpeg"). */
    private static String extension(String sufix, String contentType) {
        String ext = sufix.startsWith(".") ? sufix.substring(1) : sufix;
        if (ext.isEmpty()) {
            int slash = contentType.indexOf('/');
            ext = slash < 0 ? "" : contentType.substring(slash + 1).replaceAll("[;+].*", "").trim();
            if (ext.equals("octet-stream")) ext = "";
        }
        return ext.replaceAll("[^A-Za-z0-9]", "");
    }

    private String newId() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
