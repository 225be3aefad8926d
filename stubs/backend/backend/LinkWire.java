// The long connection's packet form and its handshake, as the backend's two TCP peers speak them
// (Radar.java's TCP ping peer, Gateway.java's gateway). The client writes the packet in
// packet.ResponseBodyReader: mark 1, version 2, basic 1, cmd 2, seq 2, uid 4, session 4, rescode 2,
// body length 2, body, then the extension header's length 4 and the header (JSON) when the mark's
// high bit is set. The handshake body (app.conn.handshake.HandshakeRequest, and the TCP ping's
// app.tcpping.handshake.HandshakeRequest) is version 2, key id 1, then RSA/ECB/PKCS1 over
// [checksum length 2, checksum, key length 2, key]: the private key beside the app's public one,
// stubs/backend/rsa_private_key.pem, reads the client's RC4 key from it. Every body after the
// handshake is RC4 with the session key the handshake's answer gives ({"key": ..} encrypted with
// the client's key).
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

final class LinkWire {
    static final int CMD_HANDSHAKE = 0x4003;
    static final int CMD_LOGIN = 0x4004;

    private LinkWire() {
    }

    /** Accepts links until the server closes, each served on a daemon thread of that name. */
    static void acceptLoop(ServerSocket server, String threadName, Consumer<Socket> serve) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve.accept(socket), threadName);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One packet as read or to be written; the body as on the wire. */
    static final class Packet {
        int mark = 0x89;
        int version = 3;
        int basic;
        int cmd;
        int seq;
        int uid;
        int session;
        int rescode;
        byte[] body = new byte[0];
        byte[] header = new byte[0];

        /** An answer to this packet: its version, cmd, seq, uid and session, no body or header. */
        Packet reply() {
            Packet r = new Packet();
            r.version = version;
            r.cmd = cmd;
            r.seq = seq;
            r.uid = uid;
            r.session = session;
            return r;
        }

        /** The header as JSON, or null when there is none or it is not JSON. */
        JsonElement headerJson() {
            return header.length == 0 ? null : parse(header);
        }
    }

    static Packet read(DataInputStream in) throws IOException {
        Packet p = new Packet();
        p.mark = in.readUnsignedByte();
        p.version = in.readUnsignedShort();
        p.basic = in.readUnsignedByte();
        p.cmd = in.readUnsignedShort();
        p.seq = in.readUnsignedShort();
        p.uid = in.readInt();
        p.session = in.readInt();
        p.rescode = in.readUnsignedShort();
        p.body = new byte[in.readUnsignedShort()];
        in.readFully(p.body);
        if ((p.mark & 0x80) != 0) {
            p.header = new byte[in.readInt()];
            in.readFully(p.header);
        }
        return p;
    }

    static void write(DataOutputStream out, Packet p) throws IOException {
        out.writeByte(p.mark);
        out.writeShort(p.version);
        out.writeByte(p.basic);
        out.writeShort(p.cmd);
        out.writeShort(p.seq);
        out.writeInt(p.uid);
        out.writeInt(p.session);
        out.writeShort(p.rescode);
        out.writeShort(p.body.length);
        out.write(p.body);
        if ((p.mark & 0x80) != 0) {
            out.writeInt(p.header.length);
            out.write(p.header);
        }
        out.flush();
    }

    /** The client's RC4 key from a handshake body, or null when it cannot be read. */
    static String handshakeKey(PrivateKey key, byte[] body) {
        if (key == null || body.length < 4) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(body, 3, body.length - 3));
            byte[] id = new byte[plain.getShort() & 0xFFFF];
            plain.get(id);
            byte[] clientKey = new byte[plain.getShort() & 0xFFFF];
            plain.get(clientKey);
            return clientKey.length == 0 ? null : new String(clientKey, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The handshake's answer body: {"key": sessionKey}, RC4 with the client's key. */
    static byte[] handshakeAnswer(String clientKey, String sessionKey) {
        return rc4(("{\"key\":\"" + sessionKey + "\"}").getBytes(StandardCharsets.UTF_8), clientKey);
    }

    static String randomKey(SecureRandom random) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    static JsonElement parse(byte[] bytes) {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** RC4 with the key's bytes, as the app's app.crypto2.Rc4 (encrypting and decrypting alike). */
    static byte[] rc4(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    /** The PKCS#8 PEM private key, or null (logged) when it cannot be read. */
    static PrivateKey loadKey(Backend backend, File file, String who) {
        try {
            String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            backend.log(who + ": no RSA key at " + file + " (" + e + "): handshakes are refused");
            return null;
        }
    }
}
