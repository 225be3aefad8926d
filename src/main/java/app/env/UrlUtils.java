/*
 * Turns a configured service URL into a usable one. A value that parses with a scheme and host and
 * has an empty path is returned unchanged; any other value is Base64-decoded and decrypted with
 * AesCipher.
 */
package app.env;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.net.URI;

import crypto.AesCipher;
import android.util.Base64;

public class UrlUtils {

    public static boolean isBaseUrl(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            String path = uri.getPath();
            if (host == null || host.isEmpty() || scheme == null || scheme.isEmpty()) {
                return false;
            }
            // A trailing slash already makes the path non-empty, so such a URL goes on to
            // decryption.
            return (path == null || path.isEmpty()); // 判断路径是否为空
        } catch (Exception e) {
            return false; // 解析错误或 URI 格式不正确
        }
    }

    @NonNull
    public static String normalizeServiceUrl(@NonNull String url) {
        if (UrlUtils.isBaseUrl(url)) {
            return url;
        }

        // 将url进行解密
        try {
            String decryptUrl = AesCipher.decryptToString(Base64.decode(url, 2), "", "");
            if (TextUtils.isEmpty(decryptUrl)) {
                // Error is not an Exception, so an empty decryption result escapes the catch
                // below. Decode or decrypt exceptions are instead logged at error level, and the
                // input is returned unchanged.
                throw new Error(String.format("ServiceInfo更新地址的格式配置错误 url=%s, 检查Android工程app目录build.gradle文件中manifestPlaceholders配置 !!", url));
            }
            url = decryptUrl;
        } catch (Exception e) {
            IkLog.logDebugFormat("IKEnv",
                    String.format("ServiceInfo更新地址的格式配置错误 url=%s, 检查Android工程app目录build.gradle文件中manifestPlaceholders配置 !!",
                            url));
        }
        return url;
    }
}
