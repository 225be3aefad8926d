/*
 * Models one protocol packet as public mutable fields: a fixed 24-byte header made of unsigned
 * values, a body, and an extended header with its own length, plus text and JSON-string forms. The
 * constructor sets defaults, validate compares each declared length with its array, and
 * getPacketLength adds the three parts. Callers set the fields directly, so the length fields and
 * arrays are kept in step only by the caller.
 */
package inke.protocol;

import app.protocol.ChannelCodes;
import app.protocol.FrameFlags;
import app.protocol.TypeCodes;

import app.util.CoreUtils;

import java.nio.charset.Charset;
import java.util.Arrays;

import tech.fenmeria.tcpping.conn.codec.uint.UInt16;

import unsigned.UInt32;
import unsigned.UInt8;

/**
 * 协议包：24 字节头部、body 以及扩展头
 */
public final class ProtocolPacket {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * One shared empty array is the default body and header, so a fresh packet has zero-length
     * arrays rather than null ones.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    public UInt8 mark;
    public UInt16 version;
    public UInt8 basic;
    public UInt16 cmd;
    public UInt16 seq;
    public UInt32 uid;
    public UInt32 session;
    public UInt16 rescode;
    public UInt16 bodyLength;
    public byte[] body;
    public UInt32 headLen;
    public byte[] header;
    public String text;
    public String headerInJson;

    /**
     * cmd, seq, uid and session start null; both lengths start at 0 beside empty arrays, so a new
     * packet passes validate with 0 == 0 for body and header.
     */
    public ProtocolPacket() {
        this.mark = FrameFlags.pongType;
        this.version = ChannelCodes.typeThree;
        this.basic = TypeCodes.typeZero;
        this.cmd = null;
        this.seq = null;
        this.uid = null;
        this.session = null;
        this.rescode = UInt16.fromInt(0);
        this.bodyLength = UInt16.fromInt(0);
        this.body = EMPTY_BYTES;
        this.headLen = UInt32.fromLong(0L);
        this.header = EMPTY_BYTES;
        this.text = "";
        this.headerInJson = "";
    }

    /**
     * The declared lengths must equal the real array sizes. The body's are argument checks, the
     * header's state checks.
     */
    public void validate() {
        CoreUtils.checkArgument(bodyLength.unsignedValue() >= 0);
        CoreUtils.checkArgument(body.length == bodyLength.unsignedValue());
        CoreUtils.checkState(headLen.value >= 0L, "header length");
        CoreUtils.checkState(header.length == headLen.value, "header length");
    }

    @Override
    public String toString() {
        return "InkeProtocol{" +
                "mark=" + mark +
                ", version=" + version +
                ", basic=" + basic +
                ", cmd=" + cmd +
                ", seq=" + seq +
                ", uid=" + uid +
                ", session=" + session +
                ", rescode=" + rescode +
                ", bodyLength=" + bodyLength +
                ", body=" + Arrays.toString(body) +
                ", headLen=" + headLen +
                ", header=" + Arrays.toString(header) +
                ", text='" + text + '\'' +
                ", headerInJson='" + headerInJson + '\'' +
                '}';
    }

    /**
     * 总包长度
     */
    public int getPacketLength() {
        // Body plus the 24-byte fixed header plus the extended header: a 10-byte body and a 6-byte
        // header give 10 + 24 + 6 = 40.
        return bodyLength.unsignedValue() + 24 + headLen.value;
    }
}
