package packet;

import app.util.IoUtils;
import conn.codec.ConnPacket;

/**
 * Unzips a gzip body (it starts with the gzip magic 1f 8b) after decryption and reads its JSON;
 * other bodies come back unchanged. A body that claims gzip but does not inflate throws.
 */
public class PacketProcessor {

    public ConnPacket process(ConnPacket packet) throws Exception {
        byte[] body = packet.getBodyBytes();
        // Two bytes are needed for the magic; & 0xff makes each byte 0 to 255 so 0x8b compares.
        if (body == null || body.length < 2 || (body[0] & 0xff) != 0x1f || (body[1] & 0xff) != 0x8b) {
            return packet;
        }
        ConnPacket out = new ConnPacket(packet);
        out.setBodyBytes(IoUtils.gunzip(body), true);
        return out;
    }
}
