/*
 * Builds the binary handshake request body. The constructor draws an 8-character random key and
 * computes a checksum of the source clock. encode packs the checksum and the key as
 * length-prefixed fields, RSA-encrypts that block through the config's key manager, then prefixes
 * the result with a 2-byte version and a 1-byte key id. The caller reads the key back through
 * getRandomKey, because the reply is decrypted with it.
 */
package app.conn.handshake;

import app.config.ClientConfig;
import app.util.CoreUtils;
import app.util.Log2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.comm.conn.core.uint.UInt16;

import unsigned.UInt8;
import unsigned.UInt64;

public class HandshakeRequest {

    public static final UInt16 VERSION = UInt16.valueOf(0x0001);

    public static final Charset UTF8 = Charset.forName("utf-8");

    public final ClientConfig config;

    public String randomKey;

    public UInt16 version = VERSION;

    public UInt8 cipher;

    public UInt16 keyLength;

    public byte[] keyBytes;

    public UInt16 payloadLength;

    public byte[] payload;

    public HandshakeRequest(UInt64 sourceClock, ClientConfig config) {
        this.config = config;
        // Records the id of the RSA key in use at construction. encode sends it in front of the
        // ciphertext.
        this.cipher = UInt8.fromInt(config.getRsaManager().getKey().publicId);

        this.randomKey = CoreUtils.randomString(8);
        this.keyBytes = randomKey.getBytes(UTF8);
        this.keyLength = UInt16.valueOf(keyBytes.length);

        this.payload = checksum(sourceClock.value).getBytes(UTF8);
        this.payloadLength = UInt16.valueOf(payload.length);
    }

    /**
     * Lower-case hex MD5 of the decimal clock followed by a fixed suffix. For clock 42 the hashed
     * text begins "42::", and the result is always 32 characters, so payloadLength is 32.
     */
    public static String checksum(long sourceClock) {
        String source = sourceClock + "::HANDSHAKE_SALT_PLACEHOLDER";
        return CoreUtils.md5Hex(source).toLowerCase(Locale.ENGLISH);
    }

    public byte[] encode() {
        // Holds two length-prefixed fields, the payload first and the key second. With the 32-byte
        // checksum and an 8-byte key, the buffer is 2 + 32 + 2 + 8 = 44 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + payload.length + 2 + keyBytes.length);

        payloadLength.writeTo(buffer);
        buffer.put(payload);

        keyLength.writeTo(buffer);
        buffer.put(keyBytes);

        byte[] unencrypted = buffer.array();

        byte[] encrypted = config.getRsaManager().encrypt(unencrypted);

        // The final layout is version (2 bytes), key id (1 byte), then the ciphertext, so the
        // total is 3 bytes plus the encrypted length.
        buffer = ByteBuffer.allocate(2 + 1 + encrypted.length);
        version.writeTo(buffer);
        cipher.write(buffer);
        buffer.put(encrypted);

        return buffer.array();
    }

    /**
     * Sent with the message as extra metadata, carrying re-ack as the string "true".
     */
    public JSONObject buildExtra() {
        JSONObject json = new JSONObject();
        try {
            json.put("re-ack", "true");
        } catch (JSONException e) {
            Log2.error("HandshakeRequest", "添加re-ack发生异常", e);
        }

        return json;
    }

    public String getRandomKey() {
        return randomKey;
    }
}
