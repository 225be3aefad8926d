/*
 * Produces MD5 hex strings through Apache Commons Codec; empty text gives an empty string, and a
 * digest failure gives null.
 */
package app.image2;

import org.apache.commons.codec.digest.DigestUtils;
import com.quavatro.cyvozo.base.utils.text.StringUtils;

public class HashUtils {
    public static String md5String(String text) {
        return !StringUtils.isEmpty(text) ? md5Bytes(text.getBytes()) : "";
    }

    public static String md5Bytes(byte[] bytes) {
        try {
            return DigestUtils.md5Hex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
