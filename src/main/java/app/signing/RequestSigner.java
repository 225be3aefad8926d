/*
 * Builds a request signature by concatenating the timestamp, the country code when present,
 * strings from xorDecode and the phone number, then returns HexDigest.md5Hex of the bytes.
 */
package app.signing;

import android.text.TextUtils;

import digest.HexDigest;

public class RequestSigner {
    public static String buildSignature(long timestamp, String countryCode, String phoneNumber) {
        String str;
        // A country code longer than four characters, for example six, takes the first layout with
        // no trailing piece. One to four characters, for example "86", adds the trailing piece. A
        // null or empty code is left out entirely.
        if (!TextUtils.isEmpty(countryCode) && countryCode.length() > 4)
            str = String.valueOf(timestamp) + countryCode + xorDecode("") + phoneNumber;
        else if (!TextUtils.isEmpty(countryCode) && countryCode.length() <= 4)
            str = String.valueOf(timestamp) + countryCode + xorDecode("") + phoneNumber + xorDecode("");
        else
            str = String.valueOf(timestamp) + xorDecode("") + phoneNumber + xorDecode("");
        return HexDigest.md5Hex(str.getBytes());
    }

    // Reverses the XOR masking applied to each character of a stored string.
    public static String xorDecode(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // XOR with the same constant is its own inverse, so applying xorDecode twice gives
            // back the input.
            c[i] = (char) (c[i] ^ 20000);
        }
        return new String(c);
    }
}
