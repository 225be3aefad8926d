// Stands in for the push registration server (see Backend.java): the ServiceInfo key
// PUSH_REGISTER_URL, which comm.push.PushFacade posts to when CommSdk.init registers the device
// (and again with the uid when luban_comm start logs in; PushFacade.unRegisterWhenLogout posts the
// same request). The client (push.register.PushRegisterHelper) POSTs JSON to the key's URL with the
// device information (AtomManager's DeviceInfo.toMap) in the query:
// {"platform": 2, "app_id", "version", "model", "id": the uid (absent for the device alone),
// "device_id": the smid, "rom": {..}, "notify_enable": 0 or 1}, and reads
// {"dm_error": 0, "error_msg": ""} (app.model.BaseResponse); it does nothing more with it. The
// registration is kept per device_id (its uid, and the rest as received).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Push {
    public static final String REGISTER_PATH = "/push/register";

    /** ServiceInfo key to the path it is served at. */
    static final Map<String, String> PATHS = new LinkedHashMap<>();

    static {
        PATHS.put("PUSH_REGISTER_URL", REGISTER_PATH);
    }

    /** One device's registration, as last received. */
    public static final class Registration {
        public final String deviceId;
        /** The uid, or "" when it was registered by device alone. */
        public final String uid;
        public final JsonObject body;
        public final Map<String, String> query;
        public final long received;

        Registration(String deviceId, String uid, JsonObject body, Map<String, String> query) {
            this.deviceId = deviceId;
            this.uid = uid;
            this.body = body;
            this.query = query;
            this.received = System.currentTimeMillis();
        }
    }

    private final Backend backend;
    private final Map<String, Registration> registrations = new LinkedHashMap<>();

    Push(Backend backend) {
        this.backend = backend;
    }

    void addRoutes() {
        backend.route("POST", REGISTER_PATH, this::register);
        backend.route("GET", "/debug/push", req -> Backend.pretty(registrations()));
    }

    /** Every device's registration, oldest first. */
    public synchronized List<Registration> registrations() {
        return new ArrayList<>(registrations.values());
    }

    /** The device's registration, or null. */
    public synchronized Registration registration(String deviceId) {
        return registrations.get(deviceId);
    }

    // POST <key's URL>?<device info> with the JSON body above -> {"dm_error":0,"error_msg":""};
    // a body without device_id is refused with dm_error 400.
    private Backend.Reply register(Backend.Req req) {
        JsonElement json = req.json();
        JsonObject body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        String deviceId = body.has("device_id") ? body.get("device_id").getAsString() : "";
        if (deviceId.isEmpty()) {
            backend.log("push: registration without device_id refused");
            return Backend.Reply.result(200, 400, "device_id is needed");
        }
        String uid = body.has("id") ? body.get("id").getAsString() : "";
        Registration r = new Registration(deviceId, uid, body, new LinkedHashMap<>(req.query));
        synchronized (this) {
            registrations.put(deviceId, r);
        }
        backend.log("push: registered device " + deviceId + (uid.isEmpty() ? "" : ", uid " + uid) + ": " + Backend.GSON.toJson(body));
        return Backend.Reply.result(200, 0, "");
    }
}
