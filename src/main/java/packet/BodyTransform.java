package packet;

import conn.codec.ConnPacket;

/**
 * Applies a byte function (the session cipher) to a packet's body and gives back a copy that
 * carries the new body; the body JSON is read again from the result.
 */
public class BodyTransform {

    public interface Function {
        byte[] apply(byte[] bytes) throws Exception;
    }

    public final Function function;

    public BodyTransform(Function function) {
        this.function = function;
    }

    public ConnPacket transform(ConnPacket packet) throws Exception {
        // The input packet keeps its body; only the copy gets the new one.
        ConnPacket out = new ConnPacket(packet);
        byte[] body = packet.getBodyBytes();
        // Null or empty bodies skip the function and come back as a plain copy.
        if (body != null && body.length > 0) {
            out.setBodyBytes(function.apply(body), true);
        }
        return out;
    }

    /**
     * Sent to the channel's listeners when the function fails on a packet.
     */
    public static class TransformException extends Exception {
        public final ConnPacket packet;
        public final String type;

        /**
         * type is kept as given for the listeners.
         */
        public TransformException(Throwable cause, ConnPacket packet, String type) {
            super(cause);
            this.packet = packet;
            this.type = type;
        }
    }
}
