/*
 * Pipeline stage that parses raw bytes into a ConnPacket; the channel is not used.
 */
package app.net.codec;

import app.channel2.BaseChannel;
import app.pipeline.PipelineHandler;
import conn.codec.ConnPacket;
import packet.ResponseBodyReader;

/**
 * 消息协议的解码器：从字节数组到对象
 */
public class MessageDecoder implements PipelineHandler<byte[], ConnPacket> {

    @Override
    public ConnPacket process(BaseChannel<?> _ignored, byte[] content) throws Exception {
        return ResponseBodyReader.fromBytes(content);
    }
}
