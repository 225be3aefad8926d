/*
 * Round-trips ConnPacket through the codecs. packet() fills fixed header fields and both JSON
 * parts; the first test runs one ChannelPipeline2 out and back with a shared Rc4Codec, checking
 * the wire form still parses with ResponseBodyReader while hiding the body text, and that inbound
 * decoding restores the eight header fields compared and both JSON parts. The second feeds a gzip
 * body through the inbound handlers with no cipher, and the third feeds an EmbeddedChannel one
 * frame in two reads, the second also carrying the next packet.
 */
package conn.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crypto2.Rc4Codec;
import app.net.codec.CryptoCodec;
import app.net.codec.MessageDecoder;
import app.net.codec.MessageEncoder;
import app.pipeline.ChannelPipeline2;
import codec.ResponseBytesConverter;
import codec.ResponseDecodingConverter;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import packet.ResponseBodyReader;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import unsigned.UInt32;

/**
 * The long connection's packet on the wire: the channel's codec and cipher pipeline both ways, the
 * gzip body, and Netty's framing of split reads by the frame length in the header.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnPacketCodecTest {

    static ConnPacket packet(JSONObject body, JSONObject header) {
        ConnPacket p = new ConnPacket();
        // 0x4004 is 16388; seq 7 and uid 0 give easily checked values.
        p.cmd = UInt16.valueOf(0x4004);
        p.seq = UInt16.valueOf(7);
        p.uid = UInt32.fromLong(0);
        // 0xFFFFFFF0 is 4294967280, above Integer.MAX_VALUE of 2147483647, so the round trip shows
        // the session stays unsigned through encoding.
        p.session = UInt32.fromLong(0xFFFFFFF0L);
        p.setBodyJson(body);
        p.setHeaderJson(header);
        return p;
    }

    @Test
    public void theChannelPipelineEncryptsOutAndDecryptsIn() throws Exception {
        Rc4Codec rc4 = new Rc4Codec("session-key");
        // Inbound runs decoder, cipher, encoder in the order added; outbound goes through the same
        // Rc4Codec, so both directions use one key.
        ChannelPipeline2<byte[], ConnPacket> pipeline = new ChannelPipeline2<byte[], ConnPacket>()
                .addInboundHandler(new MessageDecoder())
                .addInboundHandler(new CryptoCodec(() -> rc4))
                .addInboundHandler(new MessageEncoder())
                .addOutboundHandler(new ResponseDecodingConverter(() -> rc4))
                .addOutboundHandler(new ResponseBytesConverter());
        JSONObject body = new JSONObject().put("uid", 42).put("bus_buf", new JSONObject().put("text", "hello"));
        ConnPacket out = packet(body, new JSONObject().put("xid", 9));

        // handleOutbound gets a null context and returns the full wire bytes of one packet.
        byte[] wire = pipeline.handleOutbound(null, out);
        ConnPacket raw = ResponseBodyReader.fromBytes(wire);
        // RC4 keeps lengths, so the cipher text on the wire is as long as the JSON body bytes.
        assertEquals(out.getBodyBytes().length, raw.getBodyBytes().length);
        // The body on the wire is the cipher text, not the JSON.
        assertEquals(false, new String(raw.getBodyBytes(), StandardCharsets.UTF_8).contains("hello"));

        ConnPacket in = pipeline.handleInbound(null, wire);
        assertNotNull(in);
        // mark, version, basic and resCode are not set by packet(), so these checks show their
        // starting values survive unchanged.
        assertEquals(out.mark, in.mark);
        assertEquals(out.version, in.version);
        assertEquals(out.basic, in.basic);
        assertEquals(out.cmd, in.cmd);
        assertEquals(out.seq, in.seq);
        assertEquals(out.uid, in.uid);
        assertEquals(out.session, in.session);
        assertEquals(out.resCode, in.resCode);
        assertEquals("hello", in.getBodyJson().getJSONObject("bus_buf").getString("text"));
        assertEquals(9, in.getHeaderJson().getInt("xid"));
    }

    @Test
    public void aGzipBodyIsInflatedOnTheWayIn() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("{\"bus_buf\":{\"n\":1}}".getBytes(StandardCharsets.UTF_8));
        }
        ConnPacket out = packet(new JSONObject(), new JSONObject());
        // The gzip bytes become the body as they are, as if they had arrived compressed on the
        // wire.
        out.setBodyBytes(zipped.toByteArray(), false);
        ChannelPipeline2<byte[], ConnPacket> inbound = new ChannelPipeline2<byte[], ConnPacket>()
                .addInboundHandler(new MessageDecoder())
                .addInboundHandler(new CryptoCodec(() -> null))
                .addInboundHandler(new MessageEncoder());

        ConnPacket in = inbound.handleInbound(null, ResponseBodyReader.toBytes(out));
        assertEquals(1, in.getBodyJson().getJSONObject("bus_buf").getInt("n"));
    }

    @Test
    public void nettyFramingWaitsForTheWholeFrame() throws Exception {
        byte[] a = ResponseBodyReader.toBytes(packet(new JSONObject().put("k", 1), new JSONObject()));
        byte[] b = ResponseBodyReader.toBytes(packet(new JSONObject().put("k", 2), new JSONObject().put("h", 1)));
        EmbeddedChannel channel = new EmbeddedChannel(new app.codec.FrameDecoder(new LengthFieldFrameDecoder()));

        // Only the first 10 bytes arrive, too few for a whole frame, so the decoder must hold them
        // and emit nothing.
        channel.writeInbound(Unpooled.wrappedBuffer(a, 0, 10));
        assertNull(channel.readInbound());
        ByteBuf rest = Unpooled.buffer();
        // The rest of a and all of b arrive together; the decoder is expected to cut both frames
        // out of this one read.
        rest.writeBytes(a, 10, a.length - 10);
        rest.writeBytes(b);
        channel.writeInbound(rest);

        ByteBuf first = channel.readInbound();
        ByteBuf second = channel.readInbound();
        byte[] fa = new byte[first.readableBytes()];
        first.readBytes(fa);
        byte[] fb = new byte[second.readableBytes()];
        second.readBytes(fb);
        // Decoded frames are reference-counted ByteBufs handed to the reader, so they are released
        // after copying.
        first.release();
        second.release();
        assertEquals(1, ResponseBodyReader.fromBytes(fa).getBodyJson().getInt("k"));
        assertEquals(2, ResponseBodyReader.fromBytes(fb).getBodyJson().getInt("k"));
    }
}
