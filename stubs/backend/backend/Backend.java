// Stands in for the app's own servers, which cannot be had here: one small HTTP server on
// 127.0.0.1 that the app reaches through the plain base URL in its manifest (ahenv_* meta-data).
// This file holds the server (start, stop, settings, routing, the request log, failures on
// demand, the /debug pages) and two of its services:
//   - the ServiceInfo key-to-URL table (client: app.serviceinfo.ServiceInfoFetcher and
//     ServiceInfoRepository, models app.serviceinfo2.ServiceInfoModel/ServersModel/ServerModel);
//   - the TimeConfig document at the CONNECT_CONFIG_REFRESH URL (client: timeconfig.TimeConfigFetcher
//     through IKNetworkManager.getParsed, model config.TimeConfig, read by app.httpdns.*).
// TrackerInbox.java takes the tracker's uploads, Uploads.java the upload side, Accounts.java the
// account endpoints, Im.java the IM endpoints, Radar.java the dial radar's config and ping peers,
// Gateway.java the long connection's gateway and its pushes (LinkWire.java the packet form these two
// TCP peers speak), Push.java the push registration. README.md says how to start it and lists its
// paths and settings.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    public static final int DEFAULT_PORT = 18080;
    /** Fixed by the client: ServiceInfoUrls.buildInfoUrl appends it to the environment's base URL. */
    public static final String SERVICE_INFO_PATH = "/api/v2/base/serviceinfo/info";
    public static final String TIME_CONFIG_PATH = "/timeconfig";
    /** Keys whose endpoint is not served here get a URL under this prefix, answered with 404. */
    public static final String UNSERVED_PREFIX = "/svc/";

    /**
     * The ServiceInfo keys the app's code reads: getValue("...") calls (ServiceInfoFetcher,
     * NetworkClientFactory, BaseProtocolSelector, ReportInfoProvider, CommSdk, RadarConfigs,
     * MediaUploadApi) and the @ApiUrl(urlKey) request classes (app.im.*Api, account.AccountApi).
     */
    static final List<String> KEYS_READ = List.of(
            "SERVICE_INFO_V2", "CONNECT_CONFIG_REFRESH", "CLIENT_LOG_UPLOAD", "PUSH_REGISTER_URL",
            "LUBAN_RADAR_CONFIG_GET", "MEDIA_UPLOAD", "IMAGE_UPLOAD_IM",
            "ACCOUNT_LOGOFF", "ACCOUNT_PASSWORD_LOGIN", "ACCOUNT_PASSWORD_SET",
            "ACCOUNT_PASSWORD_SET_CHECK_CODE", "ACCOUNT_PASSWORD_SET_SEND_CODE", "ACCOUNT_PHONE_LOGIN",
            "ACCOUNT_SESSION_CHECK", "ACCOUNT_STATUS_CHECK", "BIND_CHECK_CODE", "BIND_SEND_CODE",
            "PHONE_SEND_CODE", "REBIND_CHECK_CUR_CODE", "REBIND_CHECK_NEW_CODE", "REBIND_SEND_CUR_CODE",
            "REBIND_SEND_NEW_CODE", "USERCETER_SESSION_LOGOUT", "USER_PROFILE_GET",
            "USER_PROFILE_UPDATE_V2", "USER_VISITOR_LOGIN",
            "IMCENTER_MESSAGE_V2_CLEAR_ALL_UNREAD", "IMCENTER_MESSAGE_V2_CLEAR_CONVERSATION",
            "IMCENTER_MESSAGE_V2_CONVERSATION_DEL", "IMCENTER_MESSAGE_V2_CONVERSATION_READ",
            "IMCENTER_MESSAGE_V2_CONVERSATION_SET_TOP", "IMCENTER_MESSAGE_V2_CONVERSATION_SET_UNDISTURBED",
            "IMCENTER_MESSAGE_V2_CONVERSATION_WITH_TARGETS", "IMCENTER_MESSAGE_V2_CREATE_GROUP",
            "IMCENTER_MESSAGE_V2_DELETE_MSG", "IMCENTER_MESSAGE_V2_FIRST_SCREEN",
            "IMCENTER_MESSAGE_V2_FIRST_SCREEN_CONVERSATION", "IMCENTER_MESSAGE_V2_GROUP_DISMISS",
            "IMCENTER_MESSAGE_V2_GROUP_MEMBERS", "IMCENTER_MESSAGE_V2_HISTORY_CONVERSATION",
            "IMCENTER_MESSAGE_V2_HISTORY_LIST", "IMCENTER_MESSAGE_V2_JOIN_GROUP",
            "IMCENTER_MESSAGE_V2_KICKOUT_GROUP", "IMCENTER_MESSAGE_V2_MSG_STATUS_LIST",
            "IMCENTER_MESSAGE_V2_NEW_CONVERSATION", "IMCENTER_MESSAGE_V2_NEW_LIST",
            "IMCENTER_MESSAGE_V2_QUIT_GROUP", "IMCENTER_MESSAGE_V2_SEND",
            "IMCENTER_MESSAGE_V2_UNREAD_COUNT", "IMCENTER_MESSAGE_V2_WITHDRAW");

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    static final Gson PRETTY = GSON.newBuilder().setPrettyPrinting().create();

    /** Settings; fromSystemProperties() reads the backend.* properties (README.md lists them). */
    public static final class Settings {
        public String host = "127.0.0.1";
        /** 0 picks a free port; baseUrl() tells which. */
        public int port = DEFAULT_PORT;
        /** HttpDNS entries of the TimeConfig: "name" (resolved here when asked) or "name=ip,ip". */
        public List<String> httpDnsHosts = new ArrayList<>(List.of("localhost"));
        public boolean httpDnsSwitch = true;
        public int httpDnsRefreshSeconds = 120;
        /** Whether the log status query asks for the logs (status 1) until a result comes. */
        public boolean logsWanted = false;
        /** Where stored uploads are also written; null keeps them in memory only. */
        public File uploadDir = null;
        public int tokenTtlSeconds = 600;
        public boolean log = true;
        /** ServiceInfo entries to add or change: key to URL or to a path on the backend; "" removes. */
        public Map<String, String> services = new LinkedHashMap<>();
        /** The private key for the phones that the app RSA-encrypts (src/main/assets/rsa_public_key.pem). */
        public String rsaKey = "stubs/backend/rsa_private_key.pem";
        public int sessionTtlSeconds = 86400;
        /** The dial radar's config (Radar.java): on or off, its modes, probes per target, seconds between rounds. */
        public boolean radarEnable = true;
        public String radarModes = "icmpping,tcpping,zalreto,tracert";
        public int radarTotal = 1;
        public int radarInterval = 300;
        /** The TCP ping peer's port; 0 picks a free one, which the config names. */
        public int radarTcpPort = 0;
        /** The long connection's gateway: its port (0 picks a free one, which the TimeConfig names) and heartbeat interval in seconds. */
        public int gatewayPort = 0;
        public int gatewayHeartbeatSeconds = 10;

        public static Settings fromSystemProperties() {
            Settings s = new Settings();
            s.host = System.getProperty("backend.host", s.host);
            s.port = Integer.getInteger("backend.port", s.port);
            String hosts = System.getProperty("backend.httpdns.hosts");
            if (hosts != null) {
                s.httpDnsHosts = new ArrayList<>();
                for (String h : hosts.split(";")) {
                    if (!h.trim().isEmpty()) s.httpDnsHosts.add(h.trim());
                }
            }
            s.httpDnsSwitch = Boolean.parseBoolean(System.getProperty("backend.httpdns.switch", "" + s.httpDnsSwitch));
            s.httpDnsRefreshSeconds = Integer.getInteger("backend.httpdns.refresh", s.httpDnsRefreshSeconds);
            s.logsWanted = Boolean.parseBoolean(System.getProperty("backend.logs.wanted", "" + s.logsWanted));
            String dir = System.getProperty("backend.upload.dir");
            s.uploadDir = dir == null || dir.isEmpty() ? null : new File(dir);
            s.tokenTtlSeconds = Integer.getInteger("backend.token.ttl", s.tokenTtlSeconds);
            s.log = Boolean.parseBoolean(System.getProperty("backend.log", "" + s.log));
            s.rsaKey = System.getProperty("backend.rsa.key", s.rsaKey);
            s.sessionTtlSeconds = Integer.getInteger("backend.session.ttl", s.sessionTtlSeconds);
            s.radarEnable = Boolean.parseBoolean(System.getProperty("backend.radar.enable", "" + s.radarEnable));
            s.radarModes = System.getProperty("backend.radar.modes", s.radarModes);
            s.radarTotal = Integer.getInteger("backend.radar.total", s.radarTotal);
            s.radarInterval = Integer.getInteger("backend.radar.interval", s.radarInterval);
            s.radarTcpPort = Integer.getInteger("backend.radar.tcp.port", s.radarTcpPort);
            s.gatewayPort = Integer.getInteger("backend.gateway.port", s.gatewayPort);
            s.gatewayHeartbeatSeconds = Integer.getInteger("backend.gateway.heartbeat", s.gatewayHeartbeatSeconds);
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("backend.service.")) {
                    s.services.put(name.substring("backend.service.".length()), System.getProperty(name));
                }
            }
            return s;
        }
    }

    /** A request as the routes see it; the body is read in full. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, or null when it is empty or not JSON. */
        public JsonElement json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonNull() ? null : e;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        /** Headers to send besides Content-Type. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The app's usual answer {dm_error, error_msg} (app.model.BaseResponse); 0 is success. */
        public static Reply result(int status, int dmError, String errorMsg) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dm_error", dmError);
            m.put("error_msg", errorMsg);
            return json(status, m);
        }
    }

    public interface Route {
        Reply handle(Req req) throws IOException;
    }

    private static final class Failure {
        final String pathPrefix;
        final int status;
        int remaining;

        Failure(String pathPrefix, int status, int remaining) {
            this.pathPrefix = pathPrefix;
            this.status = status;
            this.remaining = remaining;
        }
    }

    private static Backend shared;

    public final Settings settings;
    public final TrackerInbox tracker;
    public final Uploads uploads;
    public final Accounts accounts;
    public final Im im;
    public final Media media;
    public final Push push;
    public final Radar radar;
    public final Gateway gateway;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private final Map<String, String> services = new LinkedHashMap<>();
    private final List<Failure> failures = new ArrayList<>();
    private final Deque<String> requestLog = new ArrayDeque<>();

    private Backend(Settings settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(settings.host), settings.port), 0);
        baseUrl = "http://" + settings.host + ":" + server.getAddress().getPort();
        tracker = new TrackerInbox(this);
        uploads = new Uploads(this);
        accounts = new Accounts(this);
        im = new Im(this);
        media = new Media(this);
        push = new Push(this);
        radar = new Radar(this);
        gateway = new Gateway(this);

        services.put("SERVICE_INFO_V2", SERVICE_INFO_PATH);
        services.put("CONNECT_CONFIG_REFRESH", TIME_CONFIG_PATH);
        services.put("CLIENT_LOG_UPLOAD", TrackerInbox.PATH);
        services.putAll(Accounts.PATHS);
        services.putAll(Im.PATHS);
        services.putAll(Media.PATHS);
        services.putAll(Push.PATHS);
        services.put("LUBAN_RADAR_CONFIG_GET", Radar.CONFIG_PATH);
        for (String key : KEYS_READ) {
            services.putIfAbsent(key, UNSERVED_PREFIX + key);
        }
        for (Map.Entry<String, String> e : settings.services.entrySet()) {
            putService(e.getKey(), e.getValue());
        }

        route("GET", SERVICE_INFO_PATH, this::serviceInfo);
        route("GET", TIME_CONFIG_PATH, this::timeConfig);
        route("POST", TrackerInbox.PATH, tracker::upload);
        uploads.addRoutes();
        accounts.addRoutes();
        im.addRoutes();
        media.addRoutes();
        push.addRoutes();
        radar.addRoutes();
        gateway.addRoutes();
        route("GET", "/debug", req -> pretty(overview()));
        route("GET", "/debug/requests", req -> pretty(requests()));
        route("GET", "/debug/events", req -> pretty(tracker.events(req.query.get("eid"))));
        route("GET", "/debug/fail", this::debugFail);
        route("GET", "/debug/service", this::debugService);
        prefixRoutes.put("* " + UNSERVED_PREFIX, req -> {
            log("not served: " + req.method + " " + req.path + " (" + req.path.substring(UNSERVED_PREFIX.length()) + ")");
            return Reply.result(404, 404, "not served by the backend stand-in: " + req.path);
        });

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        log("serving on " + baseUrl + " (ServiceInfo base URL; table at " + baseUrl + SERVICE_INFO_PATH + ")");
    }

    /** Starts a backend with these settings. */
    public static Backend start(Settings settings) throws IOException {
        try {
            return new Backend(settings);
        } catch (BindException e) {
            throw new BindException("backend: " + settings.host + ":" + settings.port
                    + " is in use (another backend running? set -Dbackend.port)");
        }
    }

    /** Starts a backend from the backend.* system properties. */
    public static Backend start() throws IOException {
        return start(Settings.fromSystemProperties());
    }

    /** Starts a backend from the system properties on this port (0: a free one). */
    public static Backend start(int port) throws IOException {
        Settings s = Settings.fromSystemProperties();
        s.port = port;
        return start(s);
    }

    /**
     * The backend of this process on the configured port (backend.port, default 18080), started on
     * first use: the one the manifest's base URL points at, for the console and the tests. A
     * backend that an earlier Robolectric sandbox of this JVM started is stopped first.
     */
    public static synchronized Backend shared() throws IOException {
        if (shared == null) {
            Object previous = System.getProperties().get("backend.shared.stop");
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            shared = start();
            Runnable stop = shared::stop;
            System.getProperties().put("backend.shared.stop", stop);
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        Settings s = Settings.fromSystemProperties();
        if (args.length > 0) s.port = Integer.parseInt(args[0]);
        Backend b = start(s);
        Map<String, String> table = b.serviceTable();
        System.out.println("backend: base URL " + b.baseUrl() + "; " + table.size() + " ServiceInfo keys, "
                + b.baseUrl() + "/debug lists them and what arrived");
        for (String key : List.of("SERVICE_INFO_V2", "CONNECT_CONFIG_REFRESH", "CLIENT_LOG_UPLOAD")) {
            System.out.println("  " + key + " -> " + table.get(key));
        }
        System.out.println("  upload token " + b.baseUrl() + Uploads.TOKEN_PATH + ", log status " + b.baseUrl()
                + Uploads.STATUS_PATH + ", log result " + b.baseUrl() + Uploads.RESULT_PATH);
        System.out.println("  dial radar config " + b.url("LUBAN_RADAR_CONFIG_GET") + ", its TCP ping peer on "
                + s.host + ":" + b.radar.tcpPort() + ", " + b.baseUrl() + "/debug/radar what it saw");
        System.out.println("  long connection gateway on " + s.host + ":" + b.gateway.port() + " (the TimeConfig's single_ips), "
                + b.baseUrl() + "/debug/gateway what it saw");
        System.out.println("  account endpoints " + b.baseUrl() + "/account/<key>, the codes they send in the log and at "
                + b.baseUrl() + "/debug/accounts");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        radar.stop();
        gateway.stop();
        log("stopped " + baseUrl);
    }

    /** http://127.0.0.1:<port>, no trailing slash: the ServiceInfo base URL the app is given. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Adds an endpoint; a path ending in "/" serves every path under it. Method "*" is any. */
    public synchronized void route(String method, String path, Route route) {
        (path.endsWith("/") ? prefixRoutes : routes).put(method + " " + path, route);
    }

    // ---- ServiceInfo --------------------------------------------------------------------------

    /** The ServiceInfo table as served: key to absolute URL, sorted by key. */
    public synchronized Map<String, String> serviceTable() {
        Map<String, String> table = new TreeMap<>();
        for (Map.Entry<String, String> e : services.entrySet()) {
            table.put(e.getKey(), absolute(e.getValue()));
        }
        return table;
    }

    /** The URL the table gives for this key, or null. */
    public String url(String key) {
        return serviceTable().get(key);
    }

    /** Adds or changes an entry (an absolute URL or a path on the backend); "" or null removes it. */
    public synchronized void putService(String key, String urlOrPath) {
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            services.remove(key);
        } else {
            services.put(key, urlOrPath);
        }
    }

    /** md5 (hex) of the server list as served, so it changes exactly when the table does. */
    public String serviceInfoMd5() {
        return md5Hex(GSON.toJson(servers()).getBytes(StandardCharsets.UTF_8));
    }

    private List<Map<String, String>> servers() {
        List<Map<String, String>> servers = new ArrayList<>();
        for (Map.Entry<String, String> e : serviceTable().entrySet()) {
            Map<String, String> server = new LinkedHashMap<>();
            server.put("key", e.getKey());
            server.put("url", e.getValue());
            servers.add(server);
        }
        return servers;
    }

    // GET <base>/api/v2/base/serviceinfo/info?md5=<client's md5>&use_type=3&<device params>
    //   -> {"data":{"md5":"<hex>","servers":[{"key":"K","url":"U"},...]}}
    // When the client's md5 is the current one the servers list is empty: the fetcher compares
    // data.md5 with what it sent before it looks at the list, and then keeps its own table.
    private Reply serviceInfo(Req req) {
        String md5 = serviceInfoMd5();
        boolean unchanged = md5.equals(req.query.get("md5"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("md5", md5);
        data.put("servers", unchanged ? Collections.emptyList() : servers());
        log("serviceinfo: " + (unchanged ? "unchanged (md5 " + md5 + ")" : "sent the table, md5 " + md5));
        return Reply.json(200, Collections.singletonMap("data", data));
    }

    // ---- TimeConfig ---------------------------------------------------------------------------

    // GET <CONNECT_CONFIG_REFRESH URL>?<signature params> -> config.TimeConfig as a top-level
    // object; app.httpdns reads dm_error, httpdns_switch, httpdns_refresh_timeout (seconds),
    // httpdns_buffer, httpdns_hostnames [{hostname, ip[], ipv6[]}] and the ipv6 fields;
    // net.landevex.BaseProtocolSelector reads service_access_strategy.info.h3; the long
    // connection (app.conn.config.ConnConfigResponse through connconfig.ConfigLoader and
    // ChannelConfigManager, stored by IpManager) reads its gateway from single_ips ("ip:port") or
    // link_ipv6s [{ipv6, port}], and heartbeat_interval (seconds) and link_session.
    private Reply timeConfig(Req req) {
        List<Map<String, Object>> hostnames = new ArrayList<>();
        for (String entry : settings.httpDnsHosts) {
            hostnames.add(httpDnsEntry(entry));
        }
        Map<String, Object> h3 = new LinkedHashMap<>();
        h3.put("enable", false);
        h3.put("hosts", Collections.emptyList());
        h3.put("keys", Collections.emptyList());
        Map<String, Object> strategy = new LinkedHashMap<>();
        strategy.put("mode", Collections.emptyList());
        strategy.put("info", Collections.singletonMap("h3", h3));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("dm_error", 0);
        doc.put("error_msg", "");
        doc.put("httpdns_switch", settings.httpDnsSwitch);
        doc.put("httpdns_refresh_timeout", settings.httpDnsRefreshSeconds);
        doc.put("httpdns_buffer", 0);
        doc.put("httpdns_hostnames", hostnames);
        doc.put("httpdns_ipv6_first", false);
        doc.put("httpdns_ipv6_leeway", "25");
        doc.put("httpdns_ipv6_leeway_percent", "0.2");
        doc.put("service_access_strategy", strategy);
        boolean v6 = settings.host.contains(":");
        doc.put("single_ips", v6 ? Collections.emptyList() : List.of(settings.host + ":" + gateway.port()));
        Map<String, Object> v6Address = new LinkedHashMap<>();
        v6Address.put("ipv6", settings.host);
        v6Address.put("port", String.valueOf(gateway.port()));
        doc.put("link_ipv6s", v6 ? List.of(v6Address) : Collections.emptyList());
        doc.put("heartbeat_interval", settings.gatewayHeartbeatSeconds);
        doc.put("link_session", gateway.linkSession());
        log("timeconfig: " + hostnames.size() + " httpdns host(s), switch " + settings.httpDnsSwitch
                + "; gateway " + settings.host + ":" + gateway.port());
        return Reply.json(200, doc);
    }

    private static Map<String, Object> httpDnsEntry(String entry) {
        int eq = entry.indexOf('=');
        String name = eq < 0 ? entry : entry.substring(0, eq);
        List<String> ip = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        List<String> given = new ArrayList<>();
        if (eq >= 0) {
            given.addAll(Arrays.asList(entry.substring(eq + 1).split(",")));
        } else {
            try {
                for (InetAddress a : InetAddress.getAllByName(name)) {
                    given.add(a instanceof Inet6Address ? a.getHostAddress().replaceAll("%.*$", "") : a.getHostAddress());
                }
            } catch (IOException e) {
                // not resolvable here: the entry goes out without addresses
            }
        }
        for (String a : given) {
            a = a.trim();
            if (a.isEmpty()) continue;
            (a.contains(":") ? ipv6 : ip).add(a);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hostname", name);
        m.put("ip", ip);
        m.put("ipv6", ipv6);
        return m;
    }

    // ---- failures on demand, request log, /debug ----------------------------------------------

    /**
     * The next `times` requests (all of them when times <= 0) to a path starting with pathPrefix
     * get this HTTP status and {"dm_error":status,"error_msg":...}; /debug is never failed.
     */
    public synchronized void fail(String pathPrefix, int status, int times) {
        failures.add(new Failure(pathPrefix, status, times <= 0 ? -1 : times));
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** The last requests, oldest first: "METHOD /path?query -> status". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    private synchronized Failure takeFailure(String path) {
        for (Failure f : failures) {
            if (path.startsWith(f.pathPrefix) && f.remaining != 0) {
                if (f.remaining > 0) f.remaining--;
                return f;
            }
        }
        return null;
    }

    private Map<String, Object> overview() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("baseUrl", baseUrl);
        m.put("serviceInfoMd5", serviceInfoMd5());
        m.put("serviceInfo", serviceTable());
        m.put("events", tracker.events(null).size());
        m.put("uploads", uploads.files().size());
        m.put("logsWanted", uploads.logsWanted());
        m.put("logResults", uploads.logResults().size());
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            paths.addAll(routes.keySet());
            paths.addAll(prefixRoutes.keySet());
        }
        m.put("routes", paths);
        return m;
    }

    // GET /debug/fail?path=/log/upload&status=500[&times=1]; status=0 clears every failure.
    private Reply debugFail(Req req) {
        int status = Integer.parseInt(req.query.getOrDefault("status", "500"));
        if (status == 0) {
            clearFailures();
        } else {
            fail(req.query.getOrDefault("path", "/"), status, Integer.parseInt(req.query.getOrDefault("times", "0")));
        }
        return Reply.result(200, 0, "");
    }

    // GET /debug/service?key=K&url=<URL or /path>; an empty url removes the key.
    private Reply debugService(Req req) {
        String key = req.query.get("key");
        if (key == null || key.isEmpty()) return Reply.result(400, 400, "key missing");
        putService(key, req.query.get("url"));
        return pretty(serviceTable());
    }

    static Reply pretty(Object value) {
        return new Reply(200, "application/json; charset=utf-8", PRETTY.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        try (InputStream in = ex.getRequestBody()) {
            Req req = new Req(method, path, parseQuery(rawQuery), ex.getRequestHeaders(), in.readAllBytes());
            Failure f = path.startsWith("/debug") ? null : takeFailure(path);
            if (f != null) {
                log("failing " + method + " " + path + " with " + f.status + " (asked for)");
                reply = Reply.result(f.status, f.status, "failure asked of the backend stand-in");
            } else {
                Route route = find(method, path);
                reply = route == null ? Reply.result(404, 404, "no such path on the backend stand-in: " + path)
                        : route.handle(req);
            }
        } catch (RuntimeException | IOException e) {
            log("error on " + method + " " + path + ": " + e);
            reply = Reply.result(500, 500, String.valueOf(e));
        }
        synchronized (this) {
            requestLog.addLast(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + " -> " + reply.status);
            while (requestLog.size() > 200) requestLog.removeFirst();
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((name, value) -> ex.getResponseHeaders().set(name, value));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Route find(String method, String path) {
        Route r = routes.get(method + " " + path);
        if (r == null && path.startsWith("/debug")) r = routes.get("GET " + path);
        if (r != null) return r;
        for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
            int sp = e.getKey().indexOf(' ');
            String routeMethod = e.getKey().substring(0, sp);
            if (path.startsWith(e.getKey().substring(sp + 1)) && (routeMethod.equals("*") || routeMethod.equals(method))) {
                return e.getValue();
            }
        }
        return null;
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Query parameters, decoded; empty pieces (as from "&&") are skipped, the last value wins. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null) return q;
        for (String piece : rawQuery.split("&")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            String k = eq < 0 ? piece : piece.substring(0, eq);
            String v = eq < 0 ? "" : piece.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    String absolute(String urlOrPath) {
        return urlOrPath.startsWith("/") ? baseUrl + urlOrPath : urlOrPath;
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void log(String line) {
        if (settings.log) System.err.println("backend: " + line);
    }
}
