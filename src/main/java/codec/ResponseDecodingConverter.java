/*
 * Pipeline step that passes each ConnPacket through a BodyTransform, which sends the body bytes to
 * Rc4Codec.decrypt when a codec is supplied. A transform failure is reported to the channel as an
 * event and then rethrown.
 */
package codec;

import app.channel2.BaseChannel;
import app.crypto2.Rc4Codec;
import conn.codec.ConnPacket;
import app.pipeline.PipelineHandler;
import app.function.ValueSupplier;
import packet.BodyTransform;

public class ResponseDecodingConverter implements PipelineHandler<ConnPacket, ConnPacket> {

    public final BodyTransform decoder;

    public ResponseDecodingConverter(final ValueSupplier<Rc4Codec> rc4cProvider) {
        this.decoder = new BodyTransform(bytes -> {
            // The supplier is asked on every transform, so a codec supplied later still applies;
            // while it returns null the bytes pass through unchanged.
            final Rc4Codec rc4 = rc4cProvider.get();
            if (rc4 != null) {
                return rc4.decrypt(bytes);
            }
            return bytes;
        });
    }

    @Override
    public ConnPacket process(BaseChannel<?> channel, ConnPacket message) throws Exception {
        try {
            return decoder.transform(message);
        } catch (Exception e) {
            BodyTransform.TransformException event = new BodyTransform.TransformException(e, message, channel.getType());
            channel.notifyEvent(event);
            throw e;
        }
    }

}
