/*
 * Describes a subscription for one live id and turns it into a connection packet. create derives
 * the topic from the liveId. encode writes the reply type and then the four string fields as
 * length-prefixed UTF-8. buildRequest wraps that body in a ConnPacket whose header JSON carries
 * the connection's long uid. The domain and group values are fixed, so only topic and liveId vary
 * between requests.
 */
package subscribe;

import app.conn.Connection2;
import app.config.AppEnv;
import app.protocol2.BitFlags;
import app.protocol2.CommandIds;
import app.protocol2.MessageTypes;
import app.protocol2.StatusCodes;
import app.util.CoreUtils;
import app.util.Log2;
import conn.codec.ConnPacket;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt32;
import unsigned.UInt64;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscribeParams {

    /**
     * For example, liveId "123456" gives topic "topic_56". A null liveId throws
     * NullPointerException in topicSuffix.
     */
    public static SubscribeParams create(String liveId) {
        SubscribeParams object = new SubscribeParams();
        object.liveId = liveId;
        object.topic = "topic_" + topicSuffix(liveId);
        return object;
    }

    /**
     * Returns the last two characters, or the whole id when it has two or fewer, so "123456" gives
     * "56" and "7" gives "7".
     */
    public static String topicSuffix(String liveId) {
        int length = liveId.length();
        if (length <= 2) {
            return liveId;
        } else {
            return liveId.substring(length - 2, length);
        }
    }

    public final String domainName = "domain";
    public final String groupName = "group";
    public String topic = "";


    public String liveId; //直播id

    public SubscribeParams() {
    }

    /**
     * Reply type values written first in the body. Subscriber drops its HttpSubscriber when a
     * successful result carries the first or third of these.
     */
    public static final UInt16 replyTypeFirst = UInt16.valueOf(0x100);
    public static final UInt16 replyTypeSecond = UInt16.valueOf(0x200);
    public static final UInt16 replyTypeThird = UInt16.valueOf(0x300);


    public static byte[] encode(UInt16 replyType, SubscribeParams params) {

        byte[] domainBytes = CoreUtils.toUtf8Bytes(params.domainName);
        UInt16 domainLength = UInt16.valueOf(domainBytes.length);

        byte[] groupBytes = CoreUtils.toUtf8Bytes(params.groupName);
        UInt16 groupLength = UInt16.valueOf(groupBytes.length);

        byte[] topicBytes = CoreUtils.toUtf8Bytes(params.topic);
        UInt16 topicLength = UInt16.valueOf(topicBytes.length);

        byte[] liveIdBytes = CoreUtils.toUtf8Bytes(params.liveId);
        UInt16 liveIdLength = UInt16.valueOf(liveIdBytes.length);

        // The ten bytes are five two-byte UInt16 values. With domain (6 bytes), group (5), topic
        // "topic_56" (8) and liveId "123456" (6), the body is 10 + 25 = 35 bytes. The buffer is
        // filled exactly, so array() returns it whole.
        int capacity = 10  // reply type and the four length prefixes
            + domainLength.getValue()
            + groupLength.getValue()
            + topicLength.getValue()
            + liveIdLength.getValue();

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        replyType.writeTo(buffer);
        domainLength.writeTo(buffer);
        buffer.put(domainBytes);
        groupLength.writeTo(buffer);
        buffer.put(groupBytes);
        topicLength.writeTo(buffer);
        buffer.put(topicBytes);
        liveIdLength.writeTo(buffer);
        buffer.put(liveIdBytes);

        return buffer.array();
    }

    public ConnPacket buildRequest(Connection2 connection, UInt16 replyType) {
        ConnPacket packet = new ConnPacket();
        packet.version = connection.getPingCmd();
        packet.basic = MessageTypes.typeFirst;
        packet.cmd = CommandIds.cmdCommonHeader;
        packet.session = AppEnv.getConfig().session;
        packet.seq = connection.getCmd();
        packet.uid = UInt32.fromLong(0);
        packet.resCode = StatusCodes.statusOk;
        packet.mark = BitFlags.flagLarge;
        packet.setBodyBytes(encode(replyType, this), false);

        // A null uid is logged, but the packet is still returned, with a header JSON that lacks
        // long-uid.
        UInt64 uid64 = connection.getParam();
        JSONObject headerJson = new JSONObject();
        try {
            if (uid64 != null) {
                headerJson.put("long-uid", uid64.value);
            } else {
                Log2.error("SubscribeRequest", "uid 不能为null", new Throwable("uid 不能为null"));
            }
        } catch (JSONException e) {
            Log2.error("SubscribeRequest", "协议构建异常", e);
        }
        packet.setHeaderJson(headerJson);

        return packet;
    }

    @Override
    public String toString() {
        return "SubscribeParams{" +
            "domain='" + domainName + '\'' +
            ", group='" + groupName + '\'' +
            ", topic='" + topic + '\'' +
            ", liveid='" + liveId + '\'' +
            '}';
    }
}
