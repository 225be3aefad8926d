package app.codec;

import channel.ChannelCallback;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Splits the stream into frames whose lengths come from lengthParser; a slice is emitted only once
 * the whole frame is buffered.
 */
public class FrameDecoder extends ByteToMessageDecoder implements ChannelCallback {
    public final conn.codec.FrameDecoder lengthParser;

    public FrameDecoder(conn.codec.FrameDecoder lengthParser) {
        this.lengthParser = lengthParser;
    }

    public ByteBuf decodeFrame(ByteBuf buffer) {
        if (buffer.readableBytes() < 1) {
            return null;
        }
        int readerIndex = buffer.readerIndex();
        int readableBytes = buffer.readableBytes();
        // A view of the readable bytes that works for heap and direct (pooled) buffers alike;
        // array() would fail on a direct buffer and ignore a pooled heap buffer's arrayOffset.
        ByteBuffer byteBuffer = buffer.nioBuffer(readerIndex, readableBytes);
        int length = lengthParser.getFrameLength(byteBuffer);
        // A non-positive length means the header cannot be read yet; nothing is consumed and
        // decoding waits for more bytes.
        if (length <= 0) {
            return null;
        }
        if (readableBytes < length) {
            return null;
        }
        // retainedSlice bumps the reference count, so the emitted frame stays valid after the
        // reader index advances; the consumer must release it.
        ByteBuf frame = buffer.retainedSlice(readerIndex, length);
        buffer.readerIndex(readerIndex + length);
        return frame;
    }

    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        ByteBuf frame = decodeFrame(in);
        if (frame != null) {
            out.add(frame);
        }
    }
}
