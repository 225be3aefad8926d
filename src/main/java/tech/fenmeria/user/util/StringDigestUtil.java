/*
 * Produces an MD5 hex string through DigestUtil. Null or empty strings give "", and failures give
 * null. getBytes uses the platform default charset.
 */
package tech.fenmeria.user.util;

import android.text.TextUtils;

public class StringDigestUtil {

    public static String digestToHex(byte[] content) {
        try {
            return DigestUtil.md5Hex(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String digestString(String content) {
        return TextUtils.isEmpty(content) ? "" : digestToHex(content.getBytes());
    }

}
