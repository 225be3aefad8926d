/*
 * Builds user key strings and encrypts content with an RSA public key read from the app assets.
 */
package tech.fenmeria.user.util;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.PublicKey;

import app.util2.AppContextHolder;

public class UserTokenUtil {
    private static final String confusedWeak = "nvwauser";

    /**
     * The result is "01" followed by the digest of salt plus the constant. A null salt is
     * concatenated as "null" and is still digested.
     */
    public static String buildUserKey(String salt) {
        String date = "01";
        String p = salt + confusedWeak;
        return date + StringDigestUtil.digestString(p);
    }


    /**
     * Spaces are removed from content, which is then prefixed via PrefixBuilder, UTF-8 encoded,
     * encrypted and encoded as a string. Null or empty content is returned unchanged, and any
     * failure returns null.
     */
    public static String encryptWithRsa(String date, String content) {
        if (!TextUtils.isEmpty(content)) {
            content = content.replace(" ", "");
            String d = PrefixBuilder.build(date);
            String input = d + content;
            try {
                AssetManager manager = AppContextHolder.getContext().getResources().getAssets();
                InputStream inputStream = manager.open("rsa_public_key.pem");
                PublicKey publicKey = RsaUtil.loadPublicKey(inputStream);
                byte[] tmp = RsaUtil.encrypt(input.getBytes(Charset.forName("UTF-8")), publicKey);
                String out = ByteEncoder.encode(tmp);
                return out;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure null is returned instead.
            return null;
        }
        return content;
    }
}
