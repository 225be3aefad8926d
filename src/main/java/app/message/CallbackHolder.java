/*
 * Builds outgoing ConnPacket messages. createMessage fills the fixed header fields and draws the
 * sequence id, version and session cipher from the injected providers on every call. Each other
 * create method starts from createMessage and adds a JSON or byte body and an optional header.
 * JSON bodies wrap the caller's bus buffer with the uid from the uid provider and, when a gid is
 * present, the gid.
 */
package app.message;

import android.text.TextUtils;

import app.protocol2.BitFlags;
import app.protocol2.MessageTypes;
import app.protocol2.StatusCodes;
import app.util.CoreUtils;
import app.util.Log2;

import conn.codec.ConnPacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.comm.conn.core.uint.UInt16;

import unsigned.UInt32;
import unsigned.UInt64;

public  class CallbackHolder {
    
    public final GidProvider gidProvider;
    public final UidProvider uidProvider;
    public final SessionKeyProvider keyProvider;
    public final FactoryCallbacks idGenerator;
    public final SequenceProvider sequenceProvider;

    /**
     * Default id source: increments a shared counter under this object's lock and returns it
     * modulo 65535. Ids therefore run 1, 2, … 65534, then 0 when the counter reaches 65535, then 1
     * again. If the counter overflows past Integer.MAX_VALUE it is reset to 0 before the modulo.
     */
    public static class DefaultCallback implements FactoryCallbacks {
        public int counter = 0;
        @Override
        public UInt16 next() {
            synchronized (this) {
                counter++;
                if (counter < 0) {
                    counter = 0;
                }
                int id = counter % 65535;
                return UInt16.valueOf(id);
            }
        }
    }

    public CallbackHolder(FactoryCallbacks idGenerator, GidProvider gidProvider, UidProvider uidProvider, SessionKeyProvider keyProvider, SequenceProvider sequenceProvider) {
        this.idGenerator = idGenerator;
        this.gidProvider = gidProvider;
        this.uidProvider = uidProvider;
        this.keyProvider = keyProvider;
        this.sequenceProvider = sequenceProvider;
    }

    public final UInt16 nextId() {
        return idGenerator.next();
    }


    public final UInt32 getCipher() {
        return keyProvider.getCipher();
    }


    public final String getGid() {
        return gidProvider.getGid();
    }


    public final UInt16 nextSequenceId() {
        return sequenceProvider.next();
    }


    public final UInt64 getUid3() {
        return uidProvider.getUid();
    }
    
    
    /**
     * 创建一个默认消息.
     */
    public ConnPacket createMessage(UInt16 cmd) {
        ConnPacket msg = new ConnPacket();
        msg.mark = BitFlags.flagLarge;
        // Each call consumes one value from the sequence provider and one from the id generator.
        msg.version = nextSequenceId();
        msg.basic = MessageTypes.typeFirst;
        msg.cmd = cmd;
        msg.seq = nextId();
        //顶层uid固定设置为0
        msg.uid = UInt32.fromLong(0);
        msg.session = getCipher();
        msg.resCode = StatusCodes.statusOk;
        return msg;
    }


    public ConnPacket createGidMessage(UInt16 cmd, JSONArray arr, String header) {
        // The header is set from the string before the body; the body carries the uid and the
        // array as bus_buf but never the gid.
        ConnPacket msg = createMessage(cmd);
        msg.setHeaderFromString(header);
        JSONObject payload = buildArrayPayload(arr);
        msg.setBodyJson(payload);
        return msg;
    }

    /**
     * 创建以 bus_buf 为中心的消息.
     */
    public ConnPacket createBusMessage(UInt16 cmd, JSONObject busBuf) {
        ConnPacket msg = createMessage(cmd);
        JSONObject payload = buildPayload(busBuf);
        msg.setBodyJson(payload);
        return msg;
    }

    /**
     * 创建一个以 bus_buf 为中心, 且带额外自定义头部的消息.
     */
    public ConnPacket createBusMessageWithExtra(UInt16 cmd, JSONObject busBuf, JSONObject extraHeader) {
        ConnPacket msg = createMessage(cmd);
        JSONObject payload = buildPayload(busBuf);
        msg.setBodyJson(payload);
        msg.setHeaderJson(extraHeader);
        return msg;
    }

    /**
     * 该消息没有busbuf字段
     */
    public ConnPacket createBinaryMessage(UInt16 cmd, byte[] data, JSONObject extraHeader) {
        ConnPacket msg = createMessage(cmd);
        // With null data no body is set and only the extra header is applied.
        if (data != null) {
            msg.setBodyBytes(data, false);
        }
        msg.setHeaderJson(extraHeader);
        return msg;
    }


    public JSONObject buildArrayPayload(JSONArray a) {
        UInt64 uid = getUid3();
        try {
            JSONObject o = new JSONObject();
            o.put("uid", uid.value);
            o.put("bus_buf", a);
            return o;
        } catch (JSONException e) {
            // 不可能发生的情况
            throw new RuntimeException("impossible", e);
        }
    }


    /**
     * Wraps o as bus_buf beside the uid. When the gid is non-empty it is added to the payload and
     * also written into o itself, together with a clientId derived from the uid, so the caller's
     * object is changed. For example, gid "g1" gives the payload {uid, bus_buf: o, gid: "g1"}, and
     * o gains gid and clientId.
     */
    public JSONObject buildPayload(JSONObject o) {
        String gid = getGid();
        UInt64 uid = getUid3();
        try {
            JSONObject payload = new JSONObject();
            payload.put("uid", uid.value);
            payload.put("bus_buf", o);
            if (!TextUtils.isEmpty(gid)) {
                payload.put("gid", gid);
                if (o != null) {
                    o.put("gid", gid);
                    o.put("clientId", CoreUtils.generateId(uid.value));
                }
            }
            return payload;
        } catch (JSONException e) {
            // On a JSON failure the error is logged and the bare o is returned in place of the
            // wrapper.
            Log2.error("MsgFactory", "上行消息包装异常", e);
            return o;
        }
    }


    public interface FactoryCallbacks {
        UInt16 next();
    }

    public interface GidProvider {
        String getGid();
    }

    public interface UidProvider {
        UInt64 getUid();
    }

    public interface SessionKeyProvider {
        UInt32 getCipher();
    }

    public interface SequenceProvider {
        UInt16 next();
    }

}
