/*
 * Computes a request signature: an optional Base64 MD5 of the body is joined by newlines with the
 * other request fields, then signed with HMAC-SHA1 under the access secret and Base64-encoded.
 */
package app.http;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {

    public static String hmacSha1(byte[] value, byte[] keyBytes) {
        try {
            SecretKeySpec secret = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secret);
            byte[] hashValue = mac.doFinal(value);
            // Base64.DEFAULT wraps lines and ends with a newline, which buildSignature strips
            // afterwards; on failure this method returns an empty string.
            return Base64.encodeToString(hashValue, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    public static byte[] md5(byte[] value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(value);

            return messageDigest.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If MD5 is unavailable, the input comes back unchanged instead of a digest.
        return value;
    }

    public static String buildSignature(String accept, byte[] bodyBytes, String httpMethod, String uri, String date, String accessSecret) {
        if (TextUtils.isEmpty(accept) ||
                TextUtils.isEmpty(httpMethod) ||
                TextUtils.isEmpty(uri) ||
                TextUtils.isEmpty(date) ||
                TextUtils.isEmpty(accessSecret)) {
            // A missing value in any field except the body makes the whole signature empty.
            return "";
        }
        String bodyMd5 = "";
        if (bodyBytes != null && bodyBytes.length > 0) {
            byte[] contentMd5 = md5(bodyBytes);
            bodyMd5 = Base64.encodeToString(contentMd5, Base64.DEFAULT);
            bodyMd5 = bodyMd5.replaceAll("[\\s*\t\n\r]", ""); // 去除空白符
        }
        // For example, accept "application/json", no body, method "get", uri "/v1/x" and date D
        // sign the five lines "application/json", an empty line, "GET", "/v1/x" and D.
        String sign = accept + "\n" + bodyMd5 + "\n" + httpMethod.toUpperCase() + "\n" + uri + "\n" + date;
        String s = hmacSha1(sign.getBytes(), accessSecret.getBytes());
        if (!TextUtils.isEmpty(s)) {
            return s.replaceAll("[\\s*\t\n\r]", "");
        }
        return s;
    }
}
