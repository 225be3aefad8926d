/*
 * Pipeline step that turns each ConnPacket it receives into a byte array by handing it to
 * ResponseBodyReader.toBytes.
 */
package codec;

import app.channel2.BaseChannel;
import conn.codec.ConnPacket;
import app.pipeline.PipelineHandler;
import packet.ResponseBodyReader;

public class ResponseBytesConverter implements PipelineHandler<ConnPacket, byte[]> {

    @Override
    public byte[] process(BaseChannel<?> channel, ConnPacket message) throws Exception {
        return ResponseBodyReader.toBytes(message);
    }

}
