/*
 * RC4 stream cipher. keySchedule builds a 256-byte permutation from the key, and cryptFrom runs
 * the generation loop and XORs each keystream byte into the input. Encrypting and decrypting are
 * the same operation, and each call builds a new box, so every call starts the keystream from its
 * beginning.
 */
package app.sign;

public class Rc4Cipher {
    public static byte[] cryptFrom(byte[] input, int offset, byte[] key) {
        // Empty input, or an offset at or past the end, throws.
        if (input.length <= offset) {
            throw new IllegalArgumentException("input.length <= offset");
        }
        byte[] box = keySchedule(key);
        byte[] output = new byte[input.length - offset];
        for (int i = 0, j = 0, n = 0; n < output.length; n++) {
            // Masking with 0xff keeps indices in 0..255 and reads signed bytes as unsigned values.
            i = ((i + 1) & 0xff);
            j = ((j + (box[i] & 0xff)) & 0xff);
            byte tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
            int t = (((box[i] & 0xff) + (box[j] & 0xff)) & 0xff);
            output[n] = (byte) (input[n] ^ box[t]);
        }
        return output;
    }

    public static byte[] keySchedule(byte[] key) {
        // An empty key throws. Otherwise the key repeats cyclically through i % key.length; a
        // 16-byte MD5 key, for example, is cycled 16 times over the 256 steps.
        if (key.length <= 0) {
            throw new IllegalArgumentException("key is empty");
        }
        byte[] box = new byte[256];
        for (int i = 0; i < box.length; ++i) {
            box[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; ++i) {
            j = ((j + (key[i % key.length] & 0xff) + (box[i] & 0xff)) & 0xff);
            byte tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }
        return box;
    }

    public static byte[] crypt(byte[] input, byte[] key) {
        return cryptFrom(input, 0, key);
    }

}
