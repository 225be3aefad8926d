/*
 * Encrypts or decrypts bytes with the RC4 stream cipher: crypt builds a fresh 256-byte state from
 * the key through initState, then XORs each input byte with the next keystream byte, so applying
 * it twice with the same key restores the input.
 */
package app.crypto2;

/**
 * RC4 流加密实现
 */
public class Rc4 {

    /**
     * 加密（RC4 为对称算法，解密同样使用此方法）
     */
    public static byte[] crypt(byte[] datas, String skey) {
        // The key must be non-empty: initState returns null for an empty key, and any non-empty
        // input then fails at the first state read.
        byte[] s = initState(skey); // 初始状态向量S
        byte[] res = new byte[datas.length]; // 密文

        int i = 0;
        int j = 0;
        for (int n = 0; n < datas.length; n++) {
            i += 1;
            i &= 0xFF; // 得到无符号值
            j += s[i] & 0xFF;
            j &= 0xFF; // 得到无符号值

            // swap
            byte tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;

            int t = (s[i] & 0xFF) + (s[j] & 0xFF);
            t &= 0xFF; // 得到无符号值

            byte k = s[t];
            byte data = datas[n];
            res[n] = (byte) (k ^ data);
        }
        return res;
    }

    /**
     * 得到初始化后的状态数符S，密钥为空时返回 null
     */
    public static byte[] initState(String s) {
        byte[] state = new byte[256];
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }

        byte[] key = s.getBytes();
        if (key.length == 0) return null;

        int i = 0;
        int j = 0;
        for (int n = 0; n < 256; n++) {
            j += (key[i] & 0xFF) + (state[n] & 0xFF);
            j &= 0xFF;

            // swap
            byte tmp = state[n];
            state[n] = state[j];
            state[j] = tmp;

            i += 1;
            i %= key.length;
        }
        return state;
    }
}
