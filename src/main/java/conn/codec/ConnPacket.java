/*
 * Models one binary packet: fixed numeric fields, an optional extension header and a body. Each
 * byte array is paired with its length field and, when parsed, a JSONObject. The setters keep
 * bytes, length and JSON in step. The header setters change nothing unless the high bit of mark is
 * set; LengthFieldFrameDecoder likewise tests the high bit of a frame's first byte before reading
 * an extra length. The copy constructor copies references, so the copy and the source share arrays
 * and JSON objects.
 */
package conn.codec;

import android.text.TextUtils;

import app.protocol2.BitFlags;
import app.protocol2.MessageTypes;
import app.protocol2.SubCommands;

import app.util.CoreUtils;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.comm.conn.core.uint.UInt16;

import unsigned.UInt32;
import unsigned.UInt8;

/**
 * 二进制数据报数据模型
 */
public final class ConnPacket {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Shared zero-length defaults, so a new packet has non-null body and header arrays that agree
     * with the zero length fields below.
     */
    public static final byte[] EMPTY_BODY = new byte[0];
    public static final byte[] EMPTY_HEADER = new byte[0];

    public UInt8 mark = BitFlags.flagLarge;
    public UInt16 version = SubCommands.subSyncAlias2;
    public UInt8 basic = MessageTypes.typeFirst;
    public UInt16 cmd = null;
    public UInt16 seq = null;
    public UInt32 uid = null;
    public UInt32 session = null;
    /**
     * Both length fields start at zero to match the empty default arrays; every setter below
     * rewrites them from the array it stores.
     */
    public UInt16 resCode = UInt16.valueOf(0);
    public UInt16 bodyLength = UInt16.valueOf(0);
    public byte[] body = EMPTY_BODY;
    public UInt32 headLength = UInt32.fromLong(0L);
    public byte[] header = EMPTY_HEADER;

    /**
     * Parsed form of the body. It is null until a JSON body is set or decoded.
     */
    public JSONObject text = null;
    public JSONObject headerJson = null;


    public ConnPacket() {
    }

    /**
     * Shallow copy: arrays and JSONObjects are shared with origin, so changing a JSONObject in
     * place changes both packets.
     */
    public ConnPacket(ConnPacket origin) {
        this.mark = origin.mark;
        this.version = origin.version;
        this.basic = origin.basic;
        this.cmd = origin.cmd;
        this.seq = origin.seq;
        this.uid = origin.uid;
        this.session = origin.session;
        this.resCode = origin.resCode;

        this.bodyLength = origin.bodyLength;
        this.body = origin.body;

        this.headLength = origin.headLength;
        this.header = origin.header;
        this.headerJson = origin.headerJson;

        this.text = origin.text;
    }

    public int getPacketLength() {
        // 24 equals the default LengthFieldFrameDecoder's 18 + 2 + 4. For example, a 100-byte body
        // with a 20-byte header gives 24 + 100 + 20 = 144.
        return 24 + this.bodyLength.getValue() + this.headLength.value;
    }

    public byte[] getBodyBytes() {
        return body;
    }

    /**
     * Returns an empty string, not "null", when no body JSON is held.
     */
    public String getJsonText() {
        return this.text == null ? "" : this.text.toString();
    }

    public JSONObject getBodyJson() {
        return text;
    }

    public UInt16 getBodyLength() {
        return bodyLength;
    }

    public void setBodyJson(JSONObject text) {
        // The body becomes the UTF-8 bytes of the JSON text, and the length is taken from that
        // byte count. A null argument throws here before any field changes.
        this.body = CoreUtils.toUtf8Bytes(text.toString());
        this.bodyLength = UInt16.valueOf(this.body.length);
        this.text = text;
    }

    /**
     * With decodeJSON false, text is cleared. With true, an empty or non-JSON body leaves text at
     * whatever it held before, since the parse error is swallowed.
     */
    public void setBodyBytes(byte[] body, boolean decodeJSON) {
        this.body = body;
        this.bodyLength = UInt16.valueOf(body.length);

        if (!decodeJSON) {
            this.text = null;
        } else {
            String text = CoreUtils.bytesToString(body);
            if (!TextUtils.isEmpty(text)) {
                try {
                    this.text = new JSONObject(text);
                } catch (JSONException e) {
                    //ignore json decode exception
                }
            }
        }
    }

    public UInt32 getHeaderLength() {
        return headLength;
    }

    public byte[] getHeaderBytes() {
        return header;
    }

    public String getHeaderJsonText() {

        return headerJson == null ? "" : headerJson.toString();
    }

    public JSONObject getHeaderJson() {
        return headerJson;
    }


    /**
     * Has no effect when mark's high bit is clear. An empty string clears headerJson, while text
     * that is not JSON keeps the previous headerJson but still replaces the bytes and the length.
     */
    public void setHeaderFromString(String headerString) {
        if (BitFlags.isHighBitSetInt(mark.toUnsignedInt())) {
            this.header = CoreUtils.toUtf8Bytes(headerString);
            this.headLength = UInt32.fromLong(header.length);

            if (!TextUtils.isEmpty(headerString)) {
                try {
                    this.headerJson = new JSONObject(headerString);
                } catch (JSONException e) {
                    //ignore
                }
            } else {
                headerJson = null;
            }
        }
    }

    /**
     * Gated on the same high bit as the other header setters; when the bit is clear the given JSON
     * is dropped without notice.
     */
    public void setHeaderJson(JSONObject json) {

        if (BitFlags.isHighBitSetInt(mark.toUnsignedInt())) {
            this.header = CoreUtils.toUtf8Bytes(json.toString());
            this.headLength = UInt32.fromLong(header.length);
            this.headerJson = json;
        }

    }

    /**
     * Same gate and decode rules as setBodyBytes, applied to the header fields.
     */
    public void setHeaderBytes(byte[] header, boolean decodeJSON) {
        if (BitFlags.isHighBitSetInt(mark.toUnsignedInt())) {
            this.header = header;
            this.headLength = UInt32.fromLong(header.length);

            if (!decodeJSON) {
                this.headerJson = null;
            } else {
                String headerJson = CoreUtils.bytesToString(header);
                if (!TextUtils.isEmpty(headerJson)) {
                    try {
                        this.headerJson = new JSONObject(headerJson);
                    } catch (JSONException e) {
                        //ignore json decode exception
                    }
                }
            }
        }
    }


    @Override
    public String toString() {
        // Prints lengths and parsed JSON only; the raw byte arrays are left out.
        return "InKeConnPacket{" +
                "mark=" + mark +
                ", version=" + version +
                ", basic=" + basic +
                ", cmd=" + cmd +
                ", seq=" + seq +
                ", uid=" + uid +
                ", session=" + session +
                ", rescode=" + resCode +
                ", bodyLength=" + bodyLength +
                ", headLen=" + headLength +
                ", text='" + (text == null ? "" : text.toString()) + '\'' +
                ", headerInJson='" + (headerJson != null ? headerJson.toString() : "") + '\'' +
                '}';
    }

}
