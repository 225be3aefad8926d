package app.env;

import crypto.AesCipher;
import android.util.Base64;

// 管理字符串前缀加解密的工具类
public class StringPrefixUtils {

    // 如果字符串以指定前缀开头, 先移除前缀, 再进行解码和解密
    public static String trimPrefix(String prefixEncrypted, String prefix) {
        // 移除指定前缀
        String normalizedString = prefixEncrypted.startsWith(prefix)
                ? prefixEncrypted.replaceFirst(prefix, "")
                : prefixEncrypted;

        // 解密字符串
        return AesCipher.decryptToString(Base64.decode(normalizedString, 2), "", "");
    }

    // 标准化 URL 字符串
    public static String normalizeUrl(String urlEncrypted) {
        // 使用 trimPrefix 方法清理并解密 URL 字符串
        return trimPrefix(urlEncrypted, "");
    }

    // 检查字符串是否需要移除前缀
    public static boolean isPrefixed(String string) {
        // 检查是否包含指定前缀
        return hasPrefix(string, "");
    }

    // 检查字符串是否以指定前缀开头
    public static boolean hasPrefix(String string, String prefix) {
        // 判断字符串是否以给定前缀开始
        return string.startsWith(prefix);
    }
}
