/*
 * Builds eidPrefix and cvPrefix from the URL-safe Base64 app id in the manifest meta-data. A
 * string resource may override eidPrefix, and the result is validated and cached process-wide.
 * getInstance loads it once under a lock and then hands out a new copy on each call. DeviceIdCache
 * reads appId, cvPrefix and eidPrefix from those copies.
 */
package app.meta;

import app.log2.IKLog;
import app.util6.ConfigStore;
import app.util6.MetaDataReader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

public class ChannelProvider {

    public final String appName;

    public final String eidPrefix;

    public final String cvPrefix;

    public final String appId;

    public static volatile ChannelProvider instance;

    /**
     * Null arguments become empty strings, and appName always equals eidPrefix.
     */
    public ChannelProvider(String eidPrefix, String cvPrefix, String appId ) {
        this.eidPrefix = eidPrefix == null ? "" : eidPrefix;
        this.cvPrefix = cvPrefix == null ? "" : cvPrefix;
        this.appId = appId == null ? "" : appId;
        this.appName = this.eidPrefix;
    }

    /**
     * Throws IllegalArgumentException for an empty appId or cvPrefix, or for any character above
     * 0x7F in cvPrefix, appName or eidPrefix; empty appName and eidPrefix are allowed.
     */
    public static void validate(ChannelProvider provider) {
        if (TextUtils.isEmpty(provider.appId)) {
            throw new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md");
        }

        if (TextUtils.isEmpty(provider.cvPrefix)) {
            throw new IllegalArgumentException(String.format("ik_appid内容错误: cv前缀反解内容为空(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md", provider.appId));
        }

        for (int i=provider.cvPrefix.length()-1;i >= 0;i--){
            int codePoint = provider.cvPrefix.charAt(i);
            if (isNonAscii(codePoint)){
                throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md", provider.appId));
            }
        }

        //  检查 appName
        if (!TextUtils.isEmpty(provider.appName)){
            for (int i=provider.appName.length()-1;i >= 0;i--){
                int codePoint=provider.appName.charAt(i);
                if (isNonAscii(codePoint)){
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md", provider.appId));
                }
            }
        }

        //  检查 eidPrefix
        if (!TextUtils.isEmpty(provider.eidPrefix)){
            for (int i=provider.eidPrefix.length()-1;i >= 0;i--){
                int codePoint=provider.eidPrefix.charAt(i);
                if (isNonAscii(codePoint)){
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md", provider.appId));
                }
            }
        }

    }

    public static ChannelProvider loadFromManifest(Context context) {
        String encodeAppId=MetaDataReader.getMetaDataString(context,"ah_appid");
        encodeAppId = null == encodeAppId ? "" : encodeAppId.trim();
        // The trimmed, still-encoded text is what becomes appId, and only its decoding is split;
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        String decodeAppId=new String(Base64.decode(encodeAppId, Base64.URL_SAFE));

        String eidPrefix = "";
        String cvPrefix = "";

        if (!TextUtils.isEmpty(decodeAppId)) {
            String[] items = decodeAppId.split(":");
            // For example, text decoding to "abc:xyz" gives eidPrefix "abc" and cvPrefix "xyz";
            // decoded text without a colon leaves both empty, and validate then rejects the empty
            // cvPrefix.
            if (items.length >= 2) {
                eidPrefix = items[0].trim();
                cvPrefix = items[1].trim();
            }
        }

        String customEidPrefix = ConfigStore.getStringResource(context,"ik_eid_prefix");
        // Any non-null resource wins, even an empty one, which leaves eidPrefix and appName empty.
        if (customEidPrefix != null){
            IKLog.debug("AtomManager",String.format("正在使用自定义埋点前缀覆盖从appid中解析出的埋点前缀, eidPrefix=%s",customEidPrefix));
            eidPrefix = customEidPrefix;
        }

        ChannelProvider provider = new ChannelProvider(eidPrefix, cvPrefix, encodeAppId);
        validate(provider);

        return provider;
    }


    public static ChannelProvider getInstance(Context context) {
        // Double-checked locking on the volatile field; the context is used only for the first
        // load, and if loading throws, instance stays null so the next call retries.
        if (instance == null) {
            synchronized (ChannelProvider.class) {
                if (instance == null) {
                    instance = loadFromManifest(context);
                }
            }
        }

        return new ChannelProvider(instance.eidPrefix, instance.cvPrefix, instance.appId);
    }

    // 是否含有 ASCII 以外的位
    public static boolean isNonAscii(int ch) {
        // Clears the low 7 bits: 'A' (0x41) leaves 0, while 'é' (0xE9) leaves 0x80 and counts as
        // non-ASCII.
        return (ch & ~0x7f) != 0;
    }



    @Override
    public String toString() {
        return "AppIdMeta{" +
                "appName='" + appName + '\'' +
                ", eidPrefix='" + eidPrefix + '\'' +
                ", cvPrefix='" + cvPrefix + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
