/*
 * Builds the handshake packet a session sends: a connectAck message with a re-ack header and a
 * binary body. The constructor fixes every field up front: a random 8-character session key, a
 * lowercase MD5 hex session id derived from the connection id, and a type byte taken from the RSA
 * manager's current public key id. encode writes the version and type in clear and the session id
 * and key RSA-encrypted. build copies that output into the message body and sets its length.
 */
package app.tcpping.handshake;

import android.text.TextUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

import unsigned.UInt8;

import app.util.CoreUtils;
import app.util.Log2;
import net.tcpping.TcpPingMessageFactory;
import inke.protocol.ProtocolPacket;
import app.probe.RadarContext;
import app.protocol.CommandCodes;

public class HandshakeRequest {

    public final static UInt16 VERSION = UInt16.fromInt(1);
    public final static Charset CHARSET = Charset.forName("utf-8");

    public UInt16 protocolVersion;

    public final String sessionKey;                   // 临时密钥
    public UInt16 keyLengthField;                     // 临时密钥长度
    public byte[] keyBytes;                           // UTF-8 bytes

    public UInt16 sessionIdLength;                    // 会话ID长度
    public byte[] sessionIdBytes;                     // UTF-8 bytes

    public final RadarContext config;
    public final TcpPingMessageFactory messageFactory;

    public UInt8 typeField;

    public HandshakeRequest(long connectionId, RadarContext config, TcpPingMessageFactory messageFactory) {
        this.protocolVersion = VERSION;

        this.messageFactory = messageFactory;
        this.config = config;

        this.typeField = UInt8.fromInt(config.getRsaManager().getKey().publicId);

        // This random key is the RC4 key that HandshakeSession later uses to decrypt the server's
        // reply.
        this.sessionKey = CoreUtils.randomString(8);
        this.keyBytes = sessionKey.getBytes(CHARSET);
        this.keyLengthField = UInt16.fromInt(keyBytes.length);

        // MD5 hex is 32 characters, so the id field is 32 bytes and its length field holds 32.
        String sessionId = CoreUtils.md5Hex(connectionId + "::SALT_PLACEHOLDER");
        sessionId = sessionId.toLowerCase(Locale.ENGLISH);
        this.sessionIdBytes = sessionId.getBytes(CHARSET);
        this.sessionIdLength = UInt16.fromInt(sessionIdBytes.length);
    }

    /**
     * Repeats the constructor's session id derivation, so the id for a connection can be computed
     * without building a request.
     */
    public static String computeHash(long connectionId) {
        String sessionId = CoreUtils.md5Hex(connectionId + "::SALT_PLACEHOLDER");
        sessionId = sessionId.toLowerCase(Locale.ENGLISH);
        return sessionId;
    }

    /**
     * Keeps any existing header fields and adds re-ack; if the existing header is not valid JSON,
     * the error is logged and the header is left unchanged.
     */
    public final void addReAckFlag(ProtocolPacket message) {
        try {
            JSONObject headers;
            if (TextUtils.isEmpty(message.headerInJson)) {
                headers = new JSONObject();
            } else {
                headers = new JSONObject(message.headerInJson);
            }
            headers.put("re-ack", "true");

            message.headerInJson = headers.toString();
        } catch (Exception ex) {
            Log2.error("TcpPingHandshakeRequest", "添加re-ack发生异常", ex);
        }
    }

    public ProtocolPacket build() {
        ProtocolPacket message = messageFactory.buildMessage(CommandCodes.connectAck, null);
        addReAckFlag(message);

        ByteBuf buffer = Unpooled.buffer();
        try {
            encode(buffer);
            int length = buffer.readableBytes();
            byte[] binaryData = new byte[length];
            buffer.readBytes(binaryData);

            message.body = binaryData;
            message.bodyLength = UInt16.fromInt(length);
        } finally {
            // Release in finally frees the Netty buffer even when encode throws.
            buffer.clear();
            ReferenceCountUtil.release(buffer);
        }
        return message;
    }

    public void encode(ByteBuf buffer) {
        this.protocolVersion.writeTo(buffer);

        buffer.writeByte(this.typeField.value);

        // Exact plaintext size is two 2-byte length fields plus the two byte arrays; with a
        // 32-byte id and an 8-byte ASCII key that is 2 + 32 + 2 + 8 = 44.
        int size = 2 + sessionIdBytes.length + 2 + keyBytes.length;
        ByteBuf contentObject = Unpooled.buffer(size);

        try {
            sessionIdLength.writeTo(contentObject);
            contentObject.writeBytes(sessionIdBytes);

            keyLengthField.writeTo(contentObject);
            contentObject.writeBytes(keyBytes);

            byte[] content = new byte[contentObject.readableBytes()];
            contentObject.readBytes(content);

            // Only this inner block is encrypted; version and type stay readable ahead of it.
            byte[] encryptedContent = config.getRsaManager().encrypt(content);
            buffer.writeBytes(encryptedContent);
        } finally {
            contentObject.clear();
            ReferenceCountUtil.release(contentObject);
        }
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
