/*
 * Pipeline stage that runs each packet's body through the RC4 codec supplied at call time, and
 * reports a DecryptFailEvent with the channel's type and address before rethrowing any failure.
 */
package app.net.codec;

import app.channel2.BaseChannel;
import app.crypto2.Rc4Codec;
import app.event.failure.DecryptFailEvent;
import app.net.address.HostAddress;
import app.pipeline.PipelineHandler;
import conn.codec.ConnPacket;
import app.function.ValueSupplier;
import packet.BodyTransform;

/**
 * 加密编码器：对消息内容进行加密
 */
public class CryptoCodec implements PipelineHandler<ConnPacket, ConnPacket> {

    public final BodyTransform encoder;

    public CryptoCodec(ValueSupplier<Rc4Codec> cipherProvider) {
        // The supplier is queried for each packet, so a cipher that is swapped later applies to
        // the next packet.
        encoder = new BodyTransform(bytes -> applyCipher(cipherProvider, bytes));
    }

    @Override
    public ConnPacket process(BaseChannel<?> channel, ConnPacket packet) throws Exception {
        try {
            return encoder.transform(packet);
        } catch (Exception e) {
            // record decryption failure
            HostAddress address = channel.getAddress();
            // The port is sent as a string; the original exception is rethrown after the event, so
            // the pipeline still sees the failure.
            channel.notifyEvent(new DecryptFailEvent(e, packet, channel.getType(), address.ip, String.valueOf(address.port)));
            throw e;
        }
    }

    /** 加密 */
    public static byte[] applyCipher(ValueSupplier<Rc4Codec> cipherProvider, final byte[] content) {
        Rc4Codec cipher = cipherProvider.get();
        // When the supplier returns null, the bytes pass through unchanged and without encryption.
        return cipher != null ? cipher.encrypt(content) : content;
    }
}
