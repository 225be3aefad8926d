// Stands in for the IM servers (see Backend.java). Client: app.im.MessageApi, ConversationApi and
// GroupApi, whose request classes name their ServiceInfo key in @ApiUrl and are sent by
// request.NvwaRequests.requestDirect as a POST with the fields as a JSON body and the common
// parameters (ReportParams, with the uid of the user) in the query. Every answer is the envelope
// that app.obronix.parser.ResponseParser reads: {"dm_error":0,"error_msg":"","data":{...}}.
// The data's keys are those of the client's models (app.im.model.ChatMessage, Conversation,
// MessageStatus, chat.model.*, app.group.*).
// All answers come from the stand-in's own state: the messages it stores (one list per
// conversation: a pair of users, or a group), each user's conversations made from them (last
// message, unread count of what others sent, top and mute signs, a version that grows with each
// change), groups with their members. Conversation type 1 is a private chat, 2 a group.
// A message sent is pushed as a new-message notice to the gateway links (Gateway.push) of each
// member who receives it, as the IM servers tell their clients over the long connection.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Im {
    /** ServiceInfo key to the path it is served at. */
    static final Map<String, String> PATHS = new LinkedHashMap<>();

    static {
        for (String key : new String[]{"SEND", "FIRST_SCREEN", "HISTORY_LIST", "NEW_LIST", "DELETE_MSG", "WITHDRAW",
                "MSG_STATUS_LIST", "FIRST_SCREEN_CONVERSATION", "HISTORY_CONVERSATION", "NEW_CONVERSATION",
                "CONVERSATION_READ", "CONVERSATION_DEL", "UNREAD_COUNT", "CONVERSATION_SET_TOP", "CLEAR_ALL_UNREAD",
                "CLEAR_CONVERSATION", "CONVERSATION_WITH_TARGETS", "CONVERSATION_SET_UNDISTURBED", "CREATE_GROUP",
                "GROUP_DISMISS", "JOIN_GROUP", "GROUP_MEMBERS", "QUIT_GROUP", "KICKOUT_GROUP"}) {
            PATHS.put("IMCENTER_MESSAGE_V2_" + key, "/im/" + key.toLowerCase());
        }
    }

    public static final int BAD_PARAMS = 400;
    public static final int NOT_LOGGED_IN = 604;
    public static final int NOT_FOUND = 701;
    public static final int NOT_MEMBER = 702;
    static final int PRIVATE = 1;
    static final int GROUP = 2;
    static final int PAGE = 20;

    /** A stored message: what every member of its conversation sees, less the per-user fields. */
    public static final class Message {
        public final long msgId;
        public final long ownerId;
        /** The group, or for a private chat the receiver's uid. */
        public final long targetId;
        public final int conversationType;
        public final int type;
        public final JsonElement content;
        public final long seqId;
        public final long createTime;
        public long versionId;
        public int withdrawStatus;
        public final JsonObject senderInfo;

        Message(long msgId, long ownerId, long targetId, int conversationType, int type, JsonElement content,
                long seqId, long createTime, long versionId, JsonObject senderInfo) {
            this.msgId = msgId;
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.conversationType = conversationType;
            this.type = type;
            this.content = content;
            this.seqId = seqId;
            this.createTime = createTime;
            this.versionId = versionId;
            this.senderInfo = senderInfo;
        }
    }

    /** One user's view of a conversation. */
    public static final class Conv {
        public final long owner;
        public final long targetId;
        public final int type;
        public long versionId;
        public long updateTime;
        public int unread;
        public int topSign;
        public int undisturbedSign;
        public Message last;
        public String name;
        public String portrait;
        public JsonObject targetUser;

        Conv(long owner, long targetId, int type) {
            this.owner = owner;
            this.targetId = targetId;
            this.type = type;
        }
    }

    public static final class Group {
        public final long id;
        public final long ownerId;
        public final String name;
        public final String portrait;
        public final long createTime;
        /** Member uid to identity (1 owner, 0 member), in join order. */
        public final Map<Long, Integer> members = new LinkedHashMap<>();
        public boolean dismissed;

        Group(long id, long ownerId, String name, String portrait, long createTime) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.portrait = portrait;
            this.createTime = createTime;
        }
    }

    private final Backend backend;
    /** Conversation key ("1:<low uid>:<high uid>" or "2:<group>") to its messages, oldest first. */
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    /** "<owner>:<type>:<target>" to the owner's conversation. */
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    /** The user info each uid last sent (sender_info, receive_info). */
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private long nextMsgId = 1;
    private long nextGroupId = 900001;
    private long version = System.currentTimeMillis();

    Im(Backend backend) {
        this.backend = backend;
    }

    void addRoutes() {
        for (Map.Entry<String, String> e : PATHS.entrySet()) {
            String key = e.getKey().substring("IMCENTER_MESSAGE_V2_".length());
            backend.route("POST", e.getValue(), req -> handle(key, req));
        }
        backend.route("GET", "/debug/im", req -> Backend.pretty(overview()));
    }

    private synchronized Backend.Reply handle(String key, Backend.Req req) {
        long me = parseLong(req.query.get("uid"));
        if (me <= 0) return error(NOT_LOGGED_IN, "未登录");
        JsonElement parsed = req.json();
        JsonObject p = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        long target = p.has("target_id") ? p.get("target_id").getAsLong() : 0;
        int type = p.has("conversation_type") ? p.get("conversation_type").getAsInt()
                : p.has("conv_type") ? p.get("conv_type").getAsInt() : 0;
        switch (key) {
            case "SEND":
                return send(me, p, target, type);
            case "FIRST_SCREEN": {
                List<Message> list = list(me, target, type);
                JsonObject data = new JsonObject();
                data.add("message_list", messagesJson(me, tail(list, PAGE)));
                return ok(data);
            }
            case "HISTORY_LIST":
            case "NEW_LIST": {
                long v = p.has("version_id") ? p.get("version_id").getAsLong() : 0;
                List<Message> page = new ArrayList<>();
                for (Message m : list(me, target, type)) {
                    if (key.equals("NEW_LIST") ? m.versionId > v : (v == 0 || m.versionId < v)) page.add(m);
                }
                boolean more = page.size() > PAGE;
                page = key.equals("NEW_LIST") ? page.subList(0, Math.min(PAGE, page.size())) : tail(page, PAGE);
                JsonObject data = new JsonObject();
                data.add("message_list", messagesJson(me, page));
                data.addProperty("has_more", more);
                return ok(data);
            }
            case "MSG_STATUS_LIST": {
                long v = p.has("version_id") ? p.get("version_id").getAsLong() : 0;
                JsonArray statuses = new JsonArray();
                for (Message m : list(me, target, type)) {
                    if (m.withdrawStatus != 0 && m.versionId > v) statuses.add(statusJson(m, me));
                }
                JsonObject data = new JsonObject();
                data.add("msg_status_list", statuses);
                data.addProperty("has_more", false);
                return ok(data);
            }
            case "DELETE_MSG":
            case "WITHDRAW": {
                long id = p.has("msg_id") ? p.get("msg_id").getAsLong() : p.has("msgid") ? p.get("msgid").getAsLong() : 0;
                Message m = null;
                for (Message each : list(me, target, type)) {
                    if (each.msgId == id) m = each;
                }
                if (m == null) return error(NOT_FOUND, "消息不存在");
                if (key.equals("DELETE_MSG")) {
                    messages.get(convKey(me, target, type)).remove(m);
                    backend.log("im: uid " + me + " deleted message " + id);
                    return ok(new JsonObject());
                }
                if (m.ownerId != me) return error(BAD_PARAMS, "只能撤回自己的消息");
                m.withdrawStatus = 1;
                m.versionId = ++version;
                backend.log("im: uid " + me + " withdrew message " + id);
                return ok(statusJson(m, me));
            }
            case "FIRST_SCREEN_CONVERSATION":
            case "HISTORY_CONVERSATION":
            case "NEW_CONVERSATION":
                return conversationPage(me, key, p);
            case "CONVERSATION_WITH_TARGETS": {
                JsonArray list = new JsonArray();
                if (p.has("target_infos") && p.get("target_infos").isJsonArray()) {
                    for (JsonElement e : p.getAsJsonArray("target_infos")) {
                        JsonObject t = e.getAsJsonObject();
                        Conv c = convs.get(me + ":" + t.get("conv_type").getAsInt() + ":" + t.get("target_id").getAsLong());
                        if (c != null) list.add(convJson(c));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("conversation_list", list);
                data.addProperty("has_more", false);
                return ok(data);
            }
            case "CONVERSATION_READ": {
                Conv c = convs.get(me + ":" + type + ":" + target);
                if (c == null) return error(NOT_FOUND, "会话不存在");
                c.unread = 0;
                return ok(new JsonObject());
            }
            case "UNREAD_COUNT": {
                JsonObject data = new JsonObject();
                data.addProperty("unread_count", totalUnread(me));
                return ok(data);
            }
            case "CLEAR_ALL_UNREAD":
                for (Conv c : convs.values()) {
                    if (c.owner == me) c.unread = 0;
                }
                return ok(new JsonObject());
            case "CONVERSATION_DEL": {
                Conv c = convs.remove(me + ":" + type + ":" + target);
                if (c == null) return error(NOT_FOUND, "会话不存在");
                backend.log("im: uid " + me + " deleted conversation " + type + ":" + target);
                return ok(new JsonObject());
            }
            case "CLEAR_CONVERSATION": {
                List<Message> list = messages.get(convKey(me, target, type));
                if (list != null) list.clear();
                Conv c = convs.get(me + ":" + type + ":" + target);
                if (c != null) {
                    c.last = null;
                    c.unread = 0;
                    c.versionId = ++version;
                }
                return ok(new JsonObject());
            }
            case "CONVERSATION_SET_TOP":
            case "CONVERSATION_SET_UNDISTURBED": {
                Conv c = convs.get(me + ":" + type + ":" + target);
                if (c == null) return error(NOT_FOUND, "会话不存在");
                if (key.equals("CONVERSATION_SET_TOP")) {
                    c.topSign = p.has("top_sign") ? p.get("top_sign").getAsInt() : 0;
                    c.versionId = ++version;
                    return ok(convJson(c));
                }
                c.undisturbedSign = p.has("undisturbed_sign") ? p.get("undisturbed_sign").getAsInt() : 0;
                JsonObject data = new JsonObject();
                data.addProperty("unread_count", c.unread);
                data.addProperty("undisturbed_sign", c.undisturbedSign);
                return ok(data);
            }
            case "CREATE_GROUP":
                return createGroup(me, p);
            case "GROUP_MEMBERS":
            case "JOIN_GROUP":
            case "QUIT_GROUP":
            case "KICKOUT_GROUP":
            case "GROUP_DISMISS":
                return group(me, key, p, target);
            default:
                return error(BAD_PARAMS, "unknown " + key);
        }
    }

    // ---- messages ---------------------------------------------------------------------------

    private Backend.Reply send(long me, JsonObject p, long target, int type) {
        if (target <= 0 || (type != PRIVATE && type != GROUP)) return error(BAD_PARAMS, "target_id或conversation_type无效");
        Group g = type == GROUP ? groups.get(target) : null;
        if (type == GROUP && (g == null || g.dismissed)) return error(NOT_FOUND, "群不存在");
        if (g != null && !g.members.containsKey(me)) return error(NOT_MEMBER, "不是群成员");
        JsonObject sender = p.has("sender_info") && p.get("sender_info").isJsonObject() ? p.getAsJsonObject("sender_info") : null;
        if (sender != null) users.put(me, sender);
        if (type == PRIVATE && p.has("receive_info") && p.get("receive_info").isJsonObject()) {
            users.put(target, p.getAsJsonObject("receive_info"));
        }
        long now = System.currentTimeMillis();
        List<Message> before = messages.get(convKey(me, target, type));
        long prevVersion = before == null || before.isEmpty() ? 0 : before.get(before.size() - 1).versionId;
        Message m = new Message(nextMsgId++, me, target, type, p.has("type") ? p.get("type").getAsInt() : 1,
                p.has("content") ? p.get("content") : new JsonObject(), p.has("seq_id") ? p.get("seq_id").getAsLong() : 0,
                now, ++version, users.get(me));
        messages.computeIfAbsent(convKey(me, target, type), k -> new ArrayList<>()).add(m);
        List<Long> members = new ArrayList<>();
        if (type == PRIVATE) {
            members.add(me);
            members.add(target);
        } else {
            members.addAll(g.members.keySet());
        }
        for (long uid : members) {
            long convTarget = type == PRIVATE ? (uid == me ? target : me) : target;
            Conv c = convs.computeIfAbsent(uid + ":" + type + ":" + convTarget, k -> new Conv(uid, convTarget, type));
            c.last = m;
            c.versionId = m.versionId;
            c.updateTime = now;
            if (uid != me) c.unread++;
            if (g != null) {
                c.name = g.name;
                c.portrait = g.portrait;
            } else {
                c.targetUser = users.get(convTarget);
            }
        }
        backend.log("im: message " + m.msgId + " from " + me + " to " + type + ":" + target + " version " + m.versionId);
        for (long uid : members) {
            if (uid != me) backend.gateway.push(uid, newMessageNotice(m, uid, prevVersion), false);
        }
        return ok(messageJson(m, me));
    }

    /**
     * The new-message notice a receiver's long connection gets (app.im.ImLongConnectManager reads
     * {"ms": [{"tp", "bd"}]}): tp im.n.new_msg, bd {"msg": the message as the receiver sees it; a
     * group's also names the version of the message before it (prev_msg_info), by which the client
     * tells whether it missed one}. It has no taskid: the push layer drops it as a push
     * (PassThroughHandler), and the bus message listeners get it.
     */
    private JsonObject newMessageNotice(Message m, long receiver, long prevVersion) {
        JsonObject msg = messageJson(m, receiver);
        if (m.conversationType == GROUP) {
            JsonObject prev = new JsonObject();
            prev.addProperty("version_id", prevVersion);
            msg.add("prev_msg_info", prev);
        }
        JsonObject bd = new JsonObject();
        bd.add("msg", msg);
        JsonObject item = new JsonObject();
        item.addProperty("tp", "im.n.new_msg");
        item.add("bd", bd);
        JsonArray ms = new JsonArray();
        ms.add(item);
        JsonObject notice = new JsonObject();
        notice.add("ms", ms);
        return notice;
    }

    /** The messages of a conversation as the user names it (target: the other user, or the group). */
    private List<Message> list(long me, long target, int type) {
        List<Message> list = messages.get(convKey(me, target, type));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static String convKey(long me, long target, int type) {
        return type == GROUP ? GROUP + ":" + target : PRIVATE + ":" + Math.min(me, target) + ":" + Math.max(me, target);
    }

    private JsonArray messagesJson(long me, List<Message> list) {
        JsonArray a = new JsonArray();
        for (Message m : list) a.add(messageJson(m, me));
        return a;
    }

    private JsonObject messageJson(Message m, long me) {
        JsonObject o = new JsonObject();
        o.addProperty("msg_id", m.msgId);
        o.addProperty("create_time", m.createTime);
        o.addProperty("target_id", m.conversationType == PRIVATE && m.ownerId != me ? m.ownerId : m.targetId);
        o.addProperty("owner_id", m.ownerId);
        o.addProperty("type", m.type);
        o.add("content", m.content);
        o.addProperty("seq_id", m.seqId);
        o.addProperty("status", 0);
        o.addProperty("conversation_type", m.conversationType);
        o.addProperty("version_id", m.versionId);
        o.addProperty("is_sender", m.ownerId == me);
        o.addProperty("update_time", m.createTime);
        o.addProperty("recall_status", m.withdrawStatus);
        if (m.senderInfo != null) o.add("user_info", m.senderInfo);
        return o;
    }

    private JsonObject statusJson(Message m, long me) {
        JsonObject o = new JsonObject();
        o.addProperty("conversation_type", m.conversationType);
        o.addProperty("msg_id", m.msgId);
        o.addProperty("create_time", m.createTime);
        o.addProperty("version_id", m.versionId);
        o.addProperty("withdraw_status", m.withdrawStatus);
        List<Message> list = list(me, m.conversationType == PRIVATE && m.ownerId != me ? m.ownerId : m.targetId, m.conversationType);
        o.addProperty("is_last_msg", !list.isEmpty() && list.get(list.size() - 1) == m);
        return o;
    }

    private static <T> List<T> tail(List<T> list, int n) {
        return new ArrayList<>(list.subList(Math.max(0, list.size() - n), list.size()));
    }

    // ---- conversations ----------------------------------------------------------------------

    /**
     * First screen: the newest ones; history: those older than the given versions (top and
     * normal apart); new: those changed since them. Newest first.
     */
    private Backend.Reply conversationPage(long me, String key, JsonObject p) {
        long topV = p.has("top_version_id") ? p.get("top_version_id").getAsLong() : 0;
        long v = p.has("version_id") ? p.get("version_id").getAsLong() : 0;
        List<Conv> mine = new ArrayList<>();
        for (Conv c : convs.values()) {
            if (c.owner != me) continue;
            long bound = c.topSign == 1 ? topV : v;
            boolean in = key.equals("FIRST_SCREEN_CONVERSATION")
                    || (key.equals("NEW_CONVERSATION") ? c.versionId > bound : (bound == 0 || c.versionId < bound));
            if (in) mine.add(c);
        }
        mine.sort((a, b) -> Long.compare(b.versionId, a.versionId));
        boolean more = mine.size() > PAGE;
        JsonArray list = new JsonArray();
        for (Conv c : mine.subList(0, Math.min(PAGE, mine.size()))) list.add(convJson(c));
        JsonObject data = new JsonObject();
        data.add("conversation_list", list);
        data.addProperty("has_more", more);
        return ok(data);
    }

    private JsonObject convJson(Conv c) {
        JsonObject o = new JsonObject();
        o.addProperty("target_id", c.targetId);
        o.addProperty("version_id", c.versionId);
        o.addProperty("conversation_type", c.type);
        o.addProperty("update_time", c.updateTime);
        o.addProperty("top_sign", c.topSign);
        o.addProperty("del_status", 0);
        o.addProperty("unread_count", c.unread);
        o.addProperty("undisturbed_sign", c.undisturbedSign);
        o.addProperty("is_last_msg_local", false);
        if (c.last != null) {
            o.addProperty("last_msgid", c.last.msgId);
            o.addProperty("last_msg_type", c.last.type);
            o.add("last_msg_content", c.last.content);
            o.addProperty("last_msg_sender", c.last.ownerId);
            o.addProperty("last_msg_status", 0);
            o.addProperty("last_msg_is_withdraw", c.last.withdrawStatus != 0);
            JsonObject sender = users.get(c.last.ownerId);
            if (sender != null && sender.has("nick")) o.add("last_msg_sender_nick", sender.get("nick"));
        }
        if (c.name != null) o.addProperty("conversation_name", c.name);
        if (c.portrait != null) o.addProperty("conversation_portrait", c.portrait);
        if (c.targetUser != null) o.add("target_user_info", c.targetUser);
        return o;
    }

    private int totalUnread(long me) {
        int total = 0;
        for (Conv c : convs.values()) {
            if (c.owner == me && c.undisturbedSign == 0) total += c.unread;
        }
        return total;
    }

    // ---- groups -----------------------------------------------------------------------------

    private Backend.Reply createGroup(long me, JsonObject p) {
        String name = p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : "";
        String portrait = p.has("portrait") && !p.get("portrait").isJsonNull() ? p.get("portrait").getAsString() : "";
        Group g = new Group(nextGroupId++, me, name, portrait, System.currentTimeMillis());
        g.members.put(me, 1);
        if (p.has("member_ids") && p.get("member_ids").isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray("member_ids")) g.members.putIfAbsent(e.getAsLong(), 0);
        }
        groups.put(g.id, g);
        backend.log("im: group " + g.id + " \"" + name + "\" by " + me + " with " + g.members.keySet());
        JsonObject data = new JsonObject();
        data.add("group_info", groupJson(g));
        return ok(data);
    }

    private Backend.Reply group(long me, String key, JsonObject p, long id) {
        Group g = groups.get(id);
        if (g == null || g.dismissed) return error(NOT_FOUND, "群不存在");
        switch (key) {
            case "GROUP_MEMBERS": {
                if (!g.members.containsKey(me)) return error(NOT_MEMBER, "不是群成员");
                int from = 0;
                if (p.has("cursor") && !p.get("cursor").isJsonNull() && !p.get("cursor").getAsString().isEmpty()) {
                    from = (int) parseLong(p.get("cursor").getAsString());
                }
                List<Long> uids = new ArrayList<>(g.members.keySet());
                int to = Math.min(uids.size(), from + PAGE);
                JsonArray members = new JsonArray();
                for (long uid : uids.subList(Math.min(from, to), to)) {
                    JsonObject member = new JsonObject();
                    member.add("user_info", userJson(uid));
                    member.addProperty("identity", g.members.get(uid));
                    members.add(member);
                }
                JsonObject page = new JsonObject();
                page.addProperty("next_cursor", to < uids.size() ? String.valueOf(to) : "");
                page.addProperty("total", uids.size());
                page.addProperty("has_more", to < uids.size());
                JsonObject data = new JsonObject();
                data.add("members", members);
                data.add("page_info", page);
                return ok(data);
            }
            case "JOIN_GROUP":
                g.members.putIfAbsent(me, 0);
                if (p.has("inviter") && p.get("inviter").isJsonArray()) {
                    for (JsonElement e : p.getAsJsonArray("inviter")) g.members.putIfAbsent(e.getAsLong(), 0);
                }
                break;
            case "QUIT_GROUP":
                if (g.members.remove(me) == null) return error(NOT_MEMBER, "不是群成员");
                break;
            case "KICKOUT_GROUP": {
                if (g.ownerId != me) return error(BAD_PARAMS, "只有群主可以踢人");
                long member = p.has("member_id") ? p.get("member_id").getAsLong() : 0;
                if (g.members.remove(member) == null) return error(NOT_MEMBER, "不是群成员");
                break;
            }
            case "GROUP_DISMISS":
                if (g.ownerId != me) return error(BAD_PARAMS, "只有群主可以解散");
                g.dismissed = true;
                break;
            default:
                break;
        }
        backend.log("im: " + key.toLowerCase() + " group " + id + " by " + me + ": members " + g.members.keySet());
        JsonObject data = new JsonObject();
        data.add("group_info", groupJson(g));
        return ok(data);
    }

    private JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("target_id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("portrait", g.portrait);
        o.addProperty("owner_id", g.ownerId);
        o.addProperty("member_count", g.members.size());
        o.addProperty("create_time", g.createTime);
        return o;
    }

    private JsonObject userJson(long uid) {
        JsonObject known = users.get(uid);
        JsonObject o = known != null ? known.deepCopy() : new JsonObject();
        o.addProperty("uid", uid);
        return o;
    }

    // ---- state for the tests and /debug/im ----------------------------------------------------

    public synchronized List<Message> messages(long me, long target, int type) {
        return list(me, target, type);
    }

    public synchronized Conv conversation(long owner, int type, long target) {
        return convs.get(owner + ":" + type + ":" + target);
    }

    public synchronized Group group(long id) {
        return groups.get(id);
    }

    private synchronized Map<String, Object> overview() {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> conv = new LinkedHashMap<>();
        for (Map.Entry<String, Conv> e : convs.entrySet()) conv.put(e.getKey(), convJson(e.getValue()));
        Map<String, Object> msgs = new LinkedHashMap<>();
        for (Map.Entry<String, List<Message>> e : messages.entrySet()) {
            JsonArray a = new JsonArray();
            for (Message each : e.getValue()) a.add(messageJson(each, each.ownerId));
            msgs.put(e.getKey(), a);
        }
        Map<String, Object> gs = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            JsonObject o = groupJson(g);
            o.addProperty("dismissed", g.dismissed);
            o.add("members", Backend.GSON.toJsonTree(g.members));
            gs.put(String.valueOf(g.id), o);
        }
        m.put("conversations", conv);
        m.put("messages", msgs);
        m.put("groups", gs);
        return m;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Backend.Reply ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("dm_error", 0);
        o.addProperty("error_msg", "");
        o.add("data", data);
        return Backend.Reply.json(200, o);
    }

    private static Backend.Reply error(int code, String message) {
        return Backend.Reply.result(200, code, message);
    }
}
