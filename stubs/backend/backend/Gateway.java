// Stands in for the long connection's gateway (see Backend.java): the TCP server that the TimeConfig
// names in single_ips ("ip:port"), which app.comm.CommSdk's stack (InKeConnClient over
// app.conn.Connection2, one app.connection.ConnectionChannel per link) connects to on `start`.
// It speaks the packet form and handshake of LinkWire.java and answers what the client sends:
//   - 0x4003 handshake (app.conn.handshake.HandshakeManager): a new session key, RC4 with the
//     client's key; every body after it is RC4 with the session key. A handshake it cannot read is
//     refused (rescode 0x4E, the client retries); any other command before a handshake gets 0x73,
//     on which the client handshakes again ("rc4 expired").
//   - 0x4004 login (app.login.LoginManager): body {"uid", "bus_buf": the common parameters}; the
//     link belongs to that uid from then on, and the answer's bus_buf {gid, retcode 0} gives it
//     its gid. refuseLogins(code) answers logins with that rescode instead (the client: 2004, then
//     it logs in again).
//   - 0x4002 heartbeat (app.heartbeat.HeartbeatManager): answered with an empty body.
//   - 0x4C04 subscribe (subscribe.SubscribeParams, app.subscribe.ConnSubscriber): body replyType 2
//     (0x100 subscribe, 0x200 unsubscribe, 0x300 subscribe again on a new link), then domain,
//     group, topic and liveId, each a length 2 and UTF-8; the link's subscriptions are kept by
//     liveId (Dart's subscribeId), answered with rescode 0.
//   - 0xB002 (luban_comm sendMessage: dispatch.MessageSender over app.request.RequestBuilder):
//     body {"uid", "bus_buf": Dart's messageMap, "gid"}; kept, and answered with the same seq and
//     the bus_buf as received (the client hands that to Dart as sendMessage's responseMap).
//   - 0x4020 history sync (app.conn.ConnManager.sendLiveId): header {"liveid", "max-id"}; answered
//     with the liveId's last published messages (at most 50) as one bus_buf array.
//   - 0x4015 QoS acks (app.qos.QosAckTracker) are noted; the client waits for no answer. A push
//     ack 0x4011 (app.push2.PushConnection: body {"bus_buf": [{"taskid"}..]}) is noted and
//     confirmed with 0x4012 naming the same taskids, on which the client hands the held pushes on.
// push(uid, item, needAck) sends a push (cmd 0x4005, seq 0, body {"bus_buf": [item]}) to every
// link logged in as uid; with needAck the packet's basic is 1 and the item carries "needack": the
// client acks it first. PushConnection hands each item to tech.fenmeria.comm.push.platform.inke.
// InKePushLoader: an item without "body" is a pass-through push (its "taskid" dedupes it) for
// Dart's inke_push_channel_passthrough; {"taskid", "agg_type", "body": {"aps": {"alert": {"title",
// "body"}}, "channel_id", "payload"}} is shown as a notification while the app is in the
// background, else its payload (or the whole item) passes through.
// publish(liveId, busBuf) sends a bus message (cmd 0x4020, seq 0, body {"bus_buf": ..}) to every
// link subscribed to that liveId: the client hands the bus_buf to Dart on
// inke_connection_receive_message_channel. Each packet it sends has a new "msg-id" (the client
// drops a msg-id it has seen). dropLinks() closes every link, as a gateway going away does.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Gateway {
    static final int CMD_HEARTBEAT = 0x4002;
    static final int CMD_SUBSCRIBE = 0x4C04;
    static final int CMD_LIVE = 0x4020;
    static final int CMD_SEND = 0xB002;
    static final int CMD_QOS_ACK = 0x4015;
    static final int CMD_PUSH_ACK = 0x4011;
    static final int CMD_PUSH = 0x4005;
    static final int CMD_PUSH_CONFIRM = 0x4012;
    static final int SUBSCRIBE = 0x100;
    static final int UNSUBSCRIBE = 0x200;
    static final int RESUBSCRIBE = 0x300;
    /** The rescode of a handshake it cannot read (as the radar's TCP ping peer). */
    static final int HANDSHAKE_REFUSED = 0x4E;
    /** The rescode of a command on a link without a session key (the client's "rc4 expired"). */
    static final int NO_SESSION = 0x73;
    /** The rescode of a command it does not serve (the client's statusFailed). */
    static final int NOT_SERVED = 0x75;
    /** Published messages kept per liveId for the history sync. */
    static final int HISTORY = 50;

    /** One connected client. */
    private final class Link {
        final Socket socket;
        final DataOutputStream out;
        volatile String sessionKey;
        volatile long uid = -1;
        volatile String gid = "";
        final Set<String> subscriptions = Collections.synchronizedSet(new LinkedHashSet<>());

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /** Sends a packet with a new msg-id; the body is encrypted with the session key when there is one. */
        synchronized void send(LinkWire.Packet p, byte[] plainBody) throws IOException {
            p.header = ("{\"msg-id\":" + nextMsgId() + "}").getBytes(StandardCharsets.UTF_8);
            p.body = plainBody.length == 0 || sessionKey == null ? plainBody : LinkWire.rc4(plainBody, sessionKey);
            LinkWire.write(out, p);
        }

        String who() {
            return uid < 0 ? socket.getRemoteSocketAddress().toString() : "uid=" + uid;
        }
    }

    private final Backend backend;
    private final PrivateKey key;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    /** What the gateway saw: "handshake ..", "login uid=..", "subscribe ..", "send ..", ... */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The bus_bufs of the 0xB002 messages, oldest first. */
    private final List<JsonElement> received = Collections.synchronizedList(new ArrayList<>());
    /** Per liveId, the last published messages. */
    private final Map<String, List<JsonElement>> history = new LinkedHashMap<>();
    private final int linkSession;
    private long lastMsgId;
    private int gids;
    private volatile int loginRefusal;

    Gateway(Backend backend) throws IOException {
        this.backend = backend;
        this.key = LinkWire.loadKey(backend, new File(backend.settings.rsaKey), "gateway");
        this.linkSession = 1 + random.nextInt(0x7FFFFFFE);
        server = new ServerSocket(backend.settings.gatewayPort, 16, InetAddress.getByName(backend.settings.host));
        Thread accept = new Thread(() -> LinkWire.acceptLoop(server, "backend-gateway-link", this::serve), "backend-gateway");
        accept.setDaemon(true);
        accept.start();
    }

    void addRoutes() {
        backend.route("GET", "/debug/gateway", req -> Backend.pretty(overview()));
        // POST /debug/gateway/publish?liveid=L with the bus_buf as JSON -> {dm_error, links}
        backend.route("POST", "/debug/gateway/publish", req -> {
            JsonElement busBuf = req.json();
            String liveId = req.query.get("liveid");
            if (busBuf == null || liveId == null || liveId.isEmpty()) {
                return Backend.Reply.result(400, 400, "liveid and a JSON body are needed");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dm_error", 0);
            m.put("links", publish(liveId, busBuf));
            return Backend.Reply.json(200, m);
        });
        // POST /debug/gateway/push?uid=U[&ack=1] with the push item as JSON -> {dm_error, links}
        backend.route("POST", "/debug/gateway/push", req -> {
            JsonElement item = req.json();
            String uid = req.query.get("uid");
            if (item == null || !item.isJsonObject() || uid == null || !uid.matches("\\d+")) {
                return Backend.Reply.result(400, 400, "uid and a JSON object body are needed");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("dm_error", 0);
            m.put("links", push(Long.parseLong(uid), item.getAsJsonObject(), "1".equals(req.query.get("ack"))));
            return Backend.Reply.json(200, m);
        });
        backend.route("GET", "/debug/gateway/drop", req -> Backend.pretty(Collections.singletonMap("dropped", dropLinks())));
    }

    /** The gateway's port on the backend's host, which the TimeConfig names. */
    public int port() {
        return server.getLocalPort();
    }

    /** The link_session the TimeConfig gives the client (it goes in every packet's session field). */
    public int linkSession() {
        return linkSession;
    }

    /** What the gateway saw so far, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The bus_bufs the clients sent (luban_comm sendMessage), oldest first. */
    public List<JsonElement> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The uids logged in on an open link, one entry per link. */
    public List<Long> loggedIn() {
        List<Long> uids = new ArrayList<>();
        for (Link l : links) {
            if (l.uid >= 0) uids.add(l.uid);
        }
        return uids;
    }

    /** The liveIds subscribed on the open links. */
    public Set<String> subscriptions() {
        Set<String> all = new LinkedHashSet<>();
        for (Link l : links) {
            synchronized (l.subscriptions) {
                all.addAll(l.subscriptions);
            }
        }
        return all;
    }

    /** Logins are answered with this rescode from now on; 0 accepts them again. */
    public void refuseLogins(int rescode) {
        loginRefusal = rescode;
    }

    /**
     * Sends the bus_buf as a bus message to every link subscribed to liveId and keeps it for the
     * history sync; answers how many links it went to.
     */
    public int publish(String liveId, JsonElement busBuf) {
        synchronized (history) {
            List<JsonElement> kept = history.computeIfAbsent(liveId, k -> new ArrayList<>());
            kept.add(busBuf);
            while (kept.size() > HISTORY) kept.remove(0);
        }
        JsonObject body = new JsonObject();
        body.add("bus_buf", busBuf);
        byte[] plain = Backend.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        int sent = 0;
        for (Link l : links) {
            if (l.sessionKey == null || !l.subscriptions.contains(liveId)) continue;
            LinkWire.Packet p = new LinkWire.Packet();
            p.version = 4;
            p.cmd = CMD_LIVE;
            p.session = linkSession;
            try {
                l.send(p, plain);
                sent++;
            } catch (IOException e) {
                // the link is closing; its reader drops it
            }
        }
        note("publish to liveid " + liveId + ": " + sent + " link(s)");
        return sent;
    }

    /**
     * Sends the push item (a copy, with "needack" when needAck) to every link logged in as uid;
     * answers how many links it went to.
     */
    public int push(long uid, JsonObject item, boolean needAck) {
        JsonObject sent = item.deepCopy();
        if (needAck) sent.addProperty("needack", true);
        JsonArray items = new JsonArray();
        items.add(sent);
        JsonObject body = new JsonObject();
        body.add("bus_buf", items);
        byte[] plain = Backend.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        int n = 0;
        for (Link l : links) {
            if (l.sessionKey == null || l.uid != uid) continue;
            LinkWire.Packet p = new LinkWire.Packet();
            p.version = 4;
            p.basic = needAck ? 1 : 0;
            p.cmd = CMD_PUSH;
            p.session = linkSession;
            try {
                l.send(p, plain);
                n++;
            } catch (IOException e) {
                // the link is closing; its reader drops it
            }
        }
        note("push to uid " + uid + (needAck ? " (ack wanted)" : "") + ": " + n + " link(s): " + Backend.GSON.toJson(sent));
        return n;
    }

    /** Closes every open link, as a gateway going away does; answers how many. */
    public int dropLinks() {
        int n = 0;
        for (Link l : links) {
            try {
                l.socket.close();
                n++;
            } catch (IOException e) {
                // closed anyway
            }
        }
        note("dropped " + n + " link(s)");
        return n;
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        dropLinks();
    }

    private synchronized long nextMsgId() {
        // Increasing, and time-like, as the client keeps the newest one as its "max-id".
        lastMsgId = Math.max(lastMsgId + 1, System.currentTimeMillis());
        return lastMsgId;
    }

    private Map<String, Object> overview() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("address", backend.settings.host + ":" + port());
        m.put("linkSession", linkSession);
        List<Map<String, Object>> open = new ArrayList<>();
        for (Link l : links) {
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("from", l.socket.getRemoteSocketAddress().toString());
            link.put("uid", l.uid);
            link.put("gid", l.gid);
            synchronized (l.subscriptions) {
                link.put("subscriptions", new ArrayList<>(l.subscriptions));
            }
            open.add(link);
        }
        m.put("links", open);
        m.put("received", received());
        m.put("log", log());
        return m;
    }

    private void note(String line) {
        log.add(line);
        backend.log("gateway: " + line);
    }

    private void serve(Socket socket) {
        Link link;
        try {
            link = new Link(socket);
        } catch (IOException e) {
            return;
        }
        links.add(link);
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                LinkWire.Packet request;
                try {
                    request = LinkWire.read(in);
                } catch (EOFException e) {
                    return;
                }
                answer(link, request);
            }
        } catch (IOException e) {
            // the link closed
        } finally {
            links.remove(link);
            note("link closed: " + link.who());
        }
    }

    private void answer(Link link, LinkWire.Packet request) throws IOException {
        LinkWire.Packet reply = request.reply();
        if (request.cmd == LinkWire.CMD_HANDSHAKE) {
            String clientKey = LinkWire.handshakeKey(key, request.body);
            if (clientKey == null) {
                reply.rescode = HANDSHAKE_REFUSED;
                note("handshake refused from " + link.who() + " (the RSA part cannot be read with the stand-in's key)");
                link.send(reply, new byte[0]);
                return;
            }
            String sessionKey = LinkWire.randomKey(random);
            // The answer is encrypted with the client's key, not the session's: set the key after it.
            link.sessionKey = null;
            note("handshake from " + link.who() + ", session " + (request.session & 0xFFFFFFFFL));
            link.send(reply, LinkWire.handshakeAnswer(clientKey, sessionKey));
            link.sessionKey = sessionKey;
            return;
        }
        String sessionKey = link.sessionKey;
        if (sessionKey == null) {
            reply.rescode = NO_SESSION;
            note("cmd 0x" + Integer.toHexString(request.cmd) + " before a handshake from " + link.who() + ": refused");
            link.send(reply, new byte[0]);
            return;
        }
        byte[] plain = LinkWire.rc4(request.body, sessionKey);
        switch (request.cmd) {
            case LinkWire.CMD_LOGIN:
                login(link, reply, plain);
                break;
            case CMD_HEARTBEAT:
                note("heartbeat from " + link.who());
                link.send(reply, new byte[0]);
                break;
            case CMD_SUBSCRIBE:
                subscribe(link, reply, plain);
                break;
            case CMD_SEND:
                JsonElement body = LinkWire.parse(plain);
                JsonElement busBuf = body != null && body.isJsonObject() ? body.getAsJsonObject().get("bus_buf") : null;
                if (busBuf == null) {
                    reply.rescode = NOT_SERVED;
                    note("message from " + link.who() + " without bus_buf: refused");
                    link.send(reply, new byte[0]);
                    break;
                }
                received.add(busBuf);
                JsonObject answer = new JsonObject();
                answer.add("bus_buf", busBuf);
                note("message from " + link.who() + ", seq " + request.seq + ": " + Backend.GSON.toJson(busBuf));
                link.send(reply, Backend.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                break;
            case CMD_LIVE:
                syncHistory(link, reply, request.headerJson());
                break;
            case CMD_PUSH_ACK:
                confirmPush(link, request, plain);
                break;
            case CMD_QOS_ACK:
                note("ack 0x" + Integer.toHexString(request.cmd) + " from " + link.who() + ": " + new String(plain, StandardCharsets.UTF_8));
                break;
            default:
                reply.rescode = NOT_SERVED;
                note("cmd 0x" + Integer.toHexString(request.cmd) + " from " + link.who() + ": not served");
                link.send(reply, new byte[0]);
        }
    }

    /** Notes a push ack and confirms its taskids with 0x4012 (body {"bus_buf": [{"taskid"}..]}). */
    private void confirmPush(Link link, LinkWire.Packet request, byte[] plain) throws IOException {
        JsonElement body = LinkWire.parse(plain);
        JsonElement acked = body != null && body.isJsonObject() ? body.getAsJsonObject().get("bus_buf") : null;
        note("push ack from " + link.who() + ": " + new String(plain, StandardCharsets.UTF_8));
        if (acked == null || !acked.isJsonArray()) return;
        JsonObject confirm = new JsonObject();
        confirm.add("bus_buf", acked);
        LinkWire.Packet p = new LinkWire.Packet();
        p.version = request.version;
        p.basic = 1;
        p.cmd = CMD_PUSH_CONFIRM;
        p.session = linkSession;
        link.send(p, Backend.GSON.toJson(confirm).getBytes(StandardCharsets.UTF_8));
    }

    private void login(Link link, LinkWire.Packet reply, byte[] plain) throws IOException {
        JsonElement body = LinkWire.parse(plain);
        JsonObject o = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        long uid = o.has("uid") ? o.get("uid").getAsLong() : -1;
        JsonElement params = o.get("bus_buf");
        String cv = params != null && params.isJsonObject() && params.getAsJsonObject().has("cv")
                ? ", cv=" + params.getAsJsonObject().get("cv").getAsString() : "";
        int refusal = loginRefusal;
        if (refusal != 0) {
            reply.rescode = refusal;
            note("login refused: uid=" + uid + cv + " (rescode 0x" + Integer.toHexString(refusal) + ")");
            link.send(reply, new byte[0]);
            return;
        }
        link.uid = uid;
        synchronized (this) {
            link.gid = "gw" + uid + "-" + (++gids);
        }
        JsonObject result = new JsonObject();
        result.addProperty("gid", link.gid);
        result.addProperty("retcode", 0);
        JsonObject answer = new JsonObject();
        answer.add("bus_buf", result);
        note("login: uid=" + uid + cv + ", gid " + link.gid);
        link.send(reply, Backend.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void subscribe(Link link, LinkWire.Packet reply, byte[] plain) throws IOException {
        String[] fields = new String[4];
        int action;
        try {
            ByteBuffer b = ByteBuffer.wrap(plain);
            action = b.getShort() & 0xFFFF;
            for (int i = 0; i < 4; i++) {
                byte[] f = new byte[b.getShort() & 0xFFFF];
                b.get(f);
                fields[i] = new String(f, StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            reply.rescode = NOT_SERVED;
            note("subscribe from " + link.who() + " that cannot be read: refused");
            link.send(reply, new byte[0]);
            return;
        }
        String liveId = fields[3];
        String what;
        if (action == SUBSCRIBE || action == RESUBSCRIBE) {
            link.subscriptions.add(liveId);
            what = action == SUBSCRIBE ? "subscribe" : "subscribe again";
        } else if (action == UNSUBSCRIBE) {
            link.subscriptions.remove(liveId);
            what = "unsubscribe";
        } else {
            reply.rescode = NOT_SERVED;
            note("subscribe action 0x" + Integer.toHexString(action) + " from " + link.who() + ": refused");
            link.send(reply, new byte[0]);
            return;
        }
        note(what + ": " + link.who() + ", liveid " + liveId + " (" + fields[0] + "/" + fields[1] + "/" + fields[2] + ")");
        link.send(reply, new byte[0]);
    }

    private void syncHistory(Link link, LinkWire.Packet reply, JsonElement header) throws IOException {
        JsonObject h = header != null && header.isJsonObject() ? header.getAsJsonObject() : new JsonObject();
        String liveId = h.has("liveid") ? h.get("liveid").getAsString() : "";
        JsonArray missed = new JsonArray();
        synchronized (history) {
            for (JsonElement m : history.getOrDefault(liveId, Collections.emptyList())) {
                missed.add(m);
            }
        }
        byte[] plain = new byte[0];
        if (missed.size() > 0) {
            JsonObject answer = new JsonObject();
            answer.add("bus_buf", missed);
            plain = Backend.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        note("history sync: " + link.who() + ", liveid " + liveId + ": " + missed.size() + " message(s)");
        link.send(reply, plain);
    }
}
