// Stands in for the dial radar's servers (see Backend.java):
//   - the radar config at ServiceInfo key LUBAN_RADAR_CONFIG_GET (client: radar.RadarConfigManager
//     .fetchConfig, a GET with the device parameters and If-None-Match; model radar.config
//     .RadarConfigResponse {dm_error, error_msg, data: RadarConfigModel} with the four mode configs
//     IcmpPingConfig, TcpPingConfig, ZalreToConfigModel, TraceRouteConfig), computed from the
//     backend.radar.* settings, every target on the backend's own host; its ETag is the md5 of the
//     body and an If-None-Match that matches gets 304;
//   - the HTTP ping target (zalreto.ZalreToTask POSTs body_size zero bytes and reads the answer);
//   - the TCP ping peer (tcpping.TcpPingConnection): a TCP server speaking the long connection's
//     packet form and handshake (LinkWire.java). It answers the three steps of a ping connection:
//     the handshake (cmd 0x4003, answered with a new session key), the login (0x4004, the common
//     parameters as JSON) and the pings (0x4000: the payload is sent back), every body after the
//     handshake RC4-encrypted with the session key. A handshake it cannot read is refused with
//     rescode 0x4E.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;

public final class Radar {
    public static final String CONFIG_PATH = "/radar/config";
    public static final String PING_PATH = "/radar/ping";

    static final int CMD_PING = 0x4000;
    /** The rescode of a refused handshake (the long connection's "rsa key expired"). */
    static final int HANDSHAKE_REFUSED = 0x4E;

    /** What the TCP peer saw: one line per step, "handshake uid=..", "login ..", "ping seq=.. n bytes". */
    private final List<String> tcpLog = Collections.synchronizedList(new ArrayList<>());

    private final Backend backend;
    private final PrivateKey key;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private int httpPings;

    Radar(Backend backend) throws IOException {
        this.backend = backend;
        this.key = LinkWire.loadKey(backend, new File(backend.settings.rsaKey), "radar");
        server = new ServerSocket(backend.settings.radarTcpPort, 16, InetAddress.getByName(backend.settings.host));
        Thread accept = new Thread(() -> LinkWire.acceptLoop(server, "backend-radar-conn", this::serve), "backend-radar-tcp");
        accept.setDaemon(true);
        accept.start();
    }

    void addRoutes() {
        backend.route("GET", CONFIG_PATH, this::config);
        backend.route("POST", PING_PATH, this::httpPing);
        backend.route("GET", "/debug/radar", req -> Backend.pretty(overview()));
    }

    /** The TCP ping peer's port on the backend's host. */
    public int tcpPort() {
        return server.getLocalPort();
    }

    /** The TCP peer's steps so far, oldest first. */
    public List<String> tcpLog() {
        synchronized (tcpLog) {
            return new ArrayList<>(tcpLog);
        }
    }

    public synchronized int httpPings() {
        return httpPings;
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    // ---- the radar config -----------------------------------------------------------------------

    /** The config as served: RadarConfigModel's fields, the modes of backend.radar.modes only. */
    public Map<String, Object> configModel() {
        Backend.Settings s = backend.settings;
        String host = s.host;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("enable", s.radarEnable);
        data.put("dial_radar_name", "backend stand-in " + host);
        data.put("interval", s.radarInterval);
        if (s.radarModes.contains("icmpping")) {
            Map<String, Object> m = mode(s.radarTotal, 2, host);
            m.put("packet_cnt_per", 1);
            m.put("packet_size", 56);
            data.put("mode_icmpping", m);
        }
        if (s.radarModes.contains("tcpping")) {
            Map<String, Object> m = mode(s.radarTotal, 1, host + ":" + tcpPort());
            m.put("packet_size", 64);
            m.put("session", 7777);
            data.put("mode_tcpping", m);
        }
        if (s.radarModes.contains("zalreto")) {
            Map<String, Object> m = mode(s.radarTotal, 2, backend.baseUrl() + PING_PATH);
            m.put("body_size", 64);
            data.put("mode_zalreto", m);
        }
        if (s.radarModes.contains("tracert")) {
            Map<String, Object> m = mode(1, 2, host);
            m.put("packet_cnt_per", 1);
            m.put("packet_size", 60);
            m.put("hops", 20);
            data.put("mode_tracert", m);
        }
        return data;
    }

    private static Map<String, Object> mode(int total, int interval, String target) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("open", true);
        m.put("total", total);
        m.put("interval", interval);
        m.put("hosts", List.of(target));
        return m;
    }

    // GET <LUBAN_RADAR_CONFIG_GET>?<device params>, If-None-Match: <ETag> -> RadarConfigResponse
    private Backend.Reply config(Backend.Req req) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("dm_error", 0);
        doc.put("error_msg", "");
        doc.put("data", configModel());
        byte[] body = Backend.GSON.toJson(doc).getBytes(StandardCharsets.UTF_8);
        String etag = Backend.md5Hex(body);
        Backend.Reply reply;
        if (etag.equals(req.headers.getFirst("If-None-Match"))) {
            reply = new Backend.Reply(304, "application/json; charset=utf-8", new byte[0]);
            backend.log("radar: config unchanged (ETag " + etag + ") for uid=" + req.query.get("uid"));
        } else {
            reply = new Backend.Reply(200, "application/json; charset=utf-8", body);
            backend.log("radar: config sent (ETag " + etag + ", modes " + backend.settings.radarModes
                    + ", TCP peer on " + backend.settings.host + ":" + tcpPort() + ") for uid=" + req.query.get("uid"));
        }
        reply.headers.put("ETag", etag);
        return reply;
    }

    // POST /radar/ping with body_size bytes -> {dm_error, error_msg, size}
    private Backend.Reply httpPing(Backend.Req req) {
        synchronized (this) {
            httpPings++;
        }
        backend.log("radar: http ping, " + req.body.length + " bytes");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dm_error", 0);
        m.put("error_msg", "");
        m.put("size", req.body.length);
        return Backend.Reply.json(200, m);
    }

    private Map<String, Object> overview() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("config", configModel());
        m.put("tcpPeer", backend.settings.host + ":" + tcpPort());
        m.put("tcp", tcpLog());
        m.put("httpPings", httpPings());
        return m;
    }

    // ---- the TCP ping peer ----------------------------------------------------------------------

    private void serve(Socket socket) {
        String sessionKey = null;
        int msgId = 0;
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            while (true) {
                LinkWire.Packet request;
                try {
                    request = LinkWire.read(in);
                } catch (EOFException e) {
                    return;
                }
                LinkWire.Packet reply = request.reply();
                reply.header = ("{\"msg-id\":" + (++msgId) + "}").getBytes(StandardCharsets.UTF_8);
                long uid = request.uid & 0xFFFFFFFFL;
                if (request.cmd == LinkWire.CMD_HANDSHAKE) {
                    String clientKey = LinkWire.handshakeKey(key, request.body);
                    if (clientKey == null) {
                        reply.rescode = HANDSHAKE_REFUSED;
                        note("handshake refused: uid=" + uid + " (the RSA part cannot be read with the stand-in's key)");
                    } else {
                        sessionKey = LinkWire.randomKey(random);
                        reply.body = LinkWire.handshakeAnswer(clientKey, sessionKey);
                        note("handshake: uid=" + uid + ", session " + (request.session & 0xFFFFFFFFL));
                    }
                } else if (sessionKey == null) {
                    reply.rescode = HANDSHAKE_REFUSED;
                    note("cmd 0x" + Integer.toHexString(request.cmd) + " before a handshake: refused");
                } else if (request.cmd == LinkWire.CMD_LOGIN) {
                    JsonElement params = LinkWire.parse(LinkWire.rc4(request.body, sessionKey));
                    reply.body = LinkWire.rc4("{\"retcode\":0}".getBytes(StandardCharsets.UTF_8), sessionKey);
                    note("login: uid=" + uid + (params != null && params.isJsonObject() && params.getAsJsonObject().has("cv")
                            ? ", cv=" + params.getAsJsonObject().get("cv").getAsString() : ""));
                } else if (request.cmd == CMD_PING) {
                    byte[] payload = LinkWire.rc4(request.body, sessionKey);
                    reply.body = LinkWire.rc4(payload, sessionKey);
                    note("ping: seq=" + request.seq + ", " + payload.length + " bytes, answered");
                } else {
                    reply.rescode = 0x74;
                    note("cmd 0x" + Integer.toHexString(request.cmd) + ": not a ping command");
                }
                LinkWire.write(out, reply);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private void note(String line) {
        tcpLog.add(line);
        backend.log("radar: tcp " + line);
    }
}
