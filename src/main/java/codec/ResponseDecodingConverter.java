package codec;

import app.channel2.BaseChannel;
import app.crypto2.Rc4Codec;
import conn.codec.ConnPacket;
import app.pipeline.PipelineHandler;
import provider.ValueProvider;
import transform.ByteTransformer;

public class ResponseDecodingConverter implements PipelineHandler<ConnPacket, ConnPacket> {

    public final ByteTransformer decoder;

    public ResponseDecodingConverter(final ValueProvider<Rc4Codec> rc4cProvider) {
        this.decoder = new ByteTransformer(bytes -> {
            final Rc4Codec rc4 = rc4cProvider.get();
            if (rc4 != null) {
                return rc4.decrypt(bytes);
            }
            return bytes;
        });
    }

    @Override
    public ConnPacket convert(BaseChannel<?> channel, ConnPacket message) throws Exception {
        try {
            return decoder.transform(message);
        } catch (Exception e) {
            ByteTransformer.TransformException event = new ByteTransformer.TransformException(e, message, channel.getType());
            channel.notifyEvent(event);
            throw e;
        }
    }

}
