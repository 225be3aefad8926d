/*
 * Turns text into an encoded string with ByteUtil, optionally reversing the characters first. Null
 * or empty input yields an empty string.
 */
package app.util6;

import android.text.TextUtils;

public class DataEncoder {

    public static String reverse2(String data) {
        if(TextUtils.isEmpty(data))
            return "";
        StringBuilder sb = new StringBuilder(data);
        return sb.reverse().toString();
    }

    public static String encode(String data){
        if(TextUtils.isEmpty(data))
            return "";
        // getBytes uses the platform default charset, so the same text can encode differently if
        // that default changes.
        return  ByteUtil.encodeToString(data.getBytes());
    }

    public static String reverseAndEncode(String data){
        return encode(reverse2(data));
    }
}
