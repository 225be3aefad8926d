package codec;

import app.channel2.BaseChannel;
import conn.codec.ConnPacket;
import app.pipeline.PipelineHandler;
import transform.ResponseBodyReader;

public class ResponseBytesConverter implements PipelineHandler<ConnPacket, byte[]> {

    @Override
    public byte[] convert(BaseChannel<?> channel, ConnPacket message) throws Exception {
        return ResponseBodyReader.read(message);
    }

}
