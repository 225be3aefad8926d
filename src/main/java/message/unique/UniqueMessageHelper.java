/*
 * Detects repeated push packets by the msg-id field of their header JSON, recording each id in the
 * TimestampSource. It also writes the source's latest value as max-id into a packet header or a
 * JSON object. The static helpers catch and log every exception instead of passing it on.
 */
package message.unique;

import com.quavatro.cyvozo.base.utils.common.func.Optional;

import conn.codec.ConnPacket;

import org.json.JSONObject;

import app.expiry.TimestampSource;

import app.util.Log2;

/**
 * 消息去重助手
 */

public class UniqueMessageHelper {

    public final TimestampSource sender;

    public UniqueMessageHelper(TimestampSource sender) {
        this.sender = sender;
    }

    private static final String TAG = "UniqueHelper";

    /**
     * 获取包头内msgId消息
     *
     * @param packet 收到的推送消息
     * @return Optional<Long>
     */
    public static Optional<Long> getMsgId(ConnPacket packet) {
        try {
            JSONObject header = packet.getHeaderJson();
            // A missing header, or a header without msg-id, yields empty. A msg-id that cannot be
            // read as a long throws, is logged, and also yields empty.
            if (header == null || !header.has("msg-id")) {
                return Optional.empty();
            }
            return Optional.of(header.getLong("msg-id"));
        } catch (Exception e) {
            Log2.error(TAG, "获取 msgId failed", e);
        }
        return Optional.empty();

    }

    /**
     * 往Json中添加最大消息时间戳Id
     *
     * @param json     json
     * @param timeline 最大时间戳
     */
    public static void putMaxId(JSONObject json, Long timeline) {
        try {
            json.put("max-id", timeline);
        } catch (Exception e) {
            Log2.error(TAG, "添加max-id发生异常", e);
        }
    }


    /**
     * 设置包头的最大消息时间戳Id
     *
     * @param packet   packet
     * @param timeline 最大时间戳
     */
    public static void setMaxIdInPacket(ConnPacket packet, Long timeline) {
        try {
            JSONObject head = packet.getHeaderJson();
            // A missing header JSON is created here. setHeaderJson still drops it when the
            // packet's mark high bit is clear, so then max-id is not stored.
            if (head == null) {
                head = new JSONObject();
            }

            head.put("max-id", timeline);

            packet.setHeaderJson(head);
        } catch (Exception e) {
            Log2.error(TAG, "添加max-id发生异常", e);
        }

    }


    /**
     * contains is checked before record, so the current call's own recording cannot change its
     * result. Packets without a msg-id are never reported as duplicates and are never recorded.
     */
    public boolean isDuplicate(ConnPacket packet) {
        Optional<Long> msgIdOptional = getMsgId(packet);

        Long msgId = msgIdOptional.isPresent() ? msgIdOptional.get() : null;
        boolean duplicated = msgId != null && this.sender.contains(msgId);

        if (msgId != null) {
            this.sender.record(msgId);
        }

        return duplicated;
    }

    public void putMaxIdAsync(ConnPacket packet) {
        // Nothing is written when latest() is empty.
        this.sender.latest()
                .ifPresent(timeline -> setMaxIdInPacket(packet, timeline));
    }

    public void addMaxIdAsync(JSONObject jsonObject) {
        this.sender.latest()
                .ifPresent(timeline -> putMaxId(jsonObject, timeline));
    }

}
