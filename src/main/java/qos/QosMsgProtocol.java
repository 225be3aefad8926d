/*
 * Turns a received packet's header JSON into a QoS record. parse returns null unless the header
 * exists, qos-level is 1 or 2, qos-msgid is non-empty and link-seq is present; any exception also
 * yields null. The built object keeps the packet itself alongside the parsed fields. isActive
 * reports whether its state equals ACK_REQUEST.
 */
package qos;

import android.text.TextUtils;

import org.json.JSONObject;

import conn.codec.ConnPacket;

/**
 * 主要是用来处理 QOS.
 * 从Packet的头部解析出 qos-level|qos-msgid|link-seq 等信息。
 */

public class QosMsgProtocol {

    /**
     * 需要进行ACK回复的状态
     */
    private static final int ACK_REQUEST = 1;

    /**
     * QOS级别
     */
    public int qosLevel;
    public String msgId;

    /**
     * 头部中的uid。
     */
    public long uid;
    public int state;
    /**
     * long类型，链路序列号。
     */
    public long linkSeq;

    /**
     * 完整的Packet。
     */
    public ConnPacket source;

    /**
     * 解析网上发来的消息，构建qos协议对象。
     *
     * @param packet 收到的Packet。
     * @return 解析出的协议对象，不满足QOS条件时返回null。
     */
    public static QosMsgProtocol parse(ConnPacket packet) {
        JSONObject json = packet.getHeaderJson();
        if (json == null) {
            return null;
        }
        try {

            //QOS级别必须为1或2。
            int qosLevel = json.optInt("qos-level", -1);
            // A missing level reads as -1 and is rejected, as are values such as 0 or 3.
            if (qosLevel != 1 && qosLevel != 2) {
                // 消息没有开启QOS保证
                return null;
            }

            // msgId也不能为空。
            String msgId = json.optString("qos-msgid");
            // optString gives an empty string when the key is missing, so both absent and empty
            // ids are rejected here.
            if (TextUtils.isEmpty(msgId)) {
                return null;
            }

            // 如果消息里面没有linkSeq的存在，数据不完整，便不会进行qos协议解析
            // 完整性校验
            if (!json.has("link-seq")) {
                // Reached only when link-seq is absent; a value that is present but not numeric
                // still passes, and optLong then stores 0.
                return null;
            }

            // qos协议对象构建.。
            QosMsgProtocol protocol = new QosMsgProtocol();
            // 链路序列号。
            protocol.linkSeq = json.optLong("link-seq");

            protocol.qosLevel = qosLevel;
            protocol.msgId = msgId;
            // 此qos为一致性校验时发送包称用的一个状态值。
            protocol.state = json.optInt("", -1);

            //从头部拿到的uid。
            protocol.uid = json.optLong("long-uid");
            protocol.source = packet;
            return protocol;
        } catch (Exception e) {
            return null;
        }
    }

    public long getLinkSeq() {
        return linkSeq;
    }

    public ConnPacket getSource() {
        return source;
    }

    public int getQosLevel() {
        return qosLevel;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getUid() {
        return uid;
    }

    /**
     * True only when state is 1; a missing state is stored as -1 and so reads false.
     */
    public boolean isActive() {
        return state == ACK_REQUEST;
    }

    /**
     * 将QosMsgProtocol的类转换为字符串。
     *
     * @return 描述字符串。
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("QosMsgProtocol{");
        sb.append("uid=").append(uid);
        sb.append(", qos-level=").append(qosLevel);
        sb.append(", qos-msgid='").append(msgId).append('\'');
        sb.append(", link-seq=").append(linkSeq);
        sb.append("").append(state);
        sb.append('}');

        return sb.toString();
    }
}
