/*
 * Combines ChannelProvider's appId, cvPrefix and eidPrefix, the channel and license codes that
 * ChannelInfo reads from the APK, and the ah_version and ah_token meta-data into one record.
 * getInstance builds that record once under the ChannelProvider.class lock and returns a copy on
 * each call. Loading throws IllegalArgumentException when the trimmed version or the parsed token
 * is empty.
 */
package app.meta;

import app.log2.IKLog;
import app.util6.MetaDataReader;

import android.content.Context;
import android.text.TextUtils;

@SuppressWarnings("all")
public class DeviceIdCache {
    public final String appId;
    public final String appName;
    public final String cvVersion;
    public final String channelCode;
    public final String licenseCode;
    public final String appToken;

    public static volatile DeviceIdCache instance;
    public static void requireAppToken(String appToken) {
        if (TextUtils.isEmpty(appToken)) {
            throw new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md ");
        }
    }
    public static void requireCvVersion(String cvVersion) {
        if (TextUtils.isEmpty(cvVersion)) {
            throw new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 https://docs.example/android/sdk/FAQ.md ");
        }
    }

    /**
     * @param cvVersion 完整的CV版号: cv前缀 + ah_version + _Android
     */
    public DeviceIdCache(String appId, String cvVersion, String channelCode, String licenseCode, String appToken, String appName) {
        this.appId = appId == null ? "" : appId;
        this.cvVersion = cvVersion == null ? "" : cvVersion;
        // Null channel and license codes fall back to the same literals as ChannelInfo's
        // no-argument constructor; other nulls become empty strings.
        this.channelCode = channelCode == null ? "GF10000" : channelCode;
        this.licenseCode = licenseCode == null ? "3000000000000000" : licenseCode;
        this.appToken = appToken == null ? "" : appToken;
        this.appName=appName == null ? "" : appName;
    }

    public static DeviceIdCache loadFromManifest(Context context) {
        ChannelProvider appIdMeta = ChannelProvider.getInstance(context);
        ChannelInfo channelInfo = ChannelInfo.readFromApk(context);

        String cvVersion = MetaDataReader.getMetaDataString(context, "ah_version");
        if(null == cvVersion){
            cvVersion = "";
        }

        String appToken = MetaDataReader.getMetaDataString(context, "ah_token");
        appToken = parseToken(appToken);

        cvVersion = cvVersion.trim();

        // The version was trimmed first, so a whitespace-only value is rejected here.
        requireCvVersion(cvVersion);
        requireAppToken(appToken);

        // For example, cvPrefix "AB" and ah_version "1.2.0" give "AB1.2.0_Android".
        String completeCvVersion = appIdMeta.cvPrefix + cvVersion + "_Android";

        return new DeviceIdCache(appIdMeta.appId, completeCvVersion, channelInfo.channelCode, channelInfo.licenseCode, appToken,appIdMeta.eidPrefix);
    }

    public static DeviceIdCache getInstance(Context context) {
        if (instance == null) {
            // Holds the same monitor that ChannelProvider.getInstance takes when loadFromManifest
            // calls it; Java monitors are reentrant, so the nested lock does not block.
            synchronized (ChannelProvider.class) {
                if (instance == null) {
                    instance = loadFromManifest(context);
                }
            }
        }

        return new DeviceIdCache(
                instance.appId,
                instance.cvVersion,
                instance.channelCode,
                instance.licenseCode,
                instance.appToken,
                instance.appName);
    }

    public static String parseToken(String token) {
        String appToken = "";

        if (TextUtils.isEmpty(token)) {
            return appToken;
        }

        // "token: abc " loses the 6-character prefix and is trimmed to "abc"; a value without the
        // prefix is only trimmed, and null or empty gives "".
        if (token.startsWith("token:")) {
            appToken = token.substring(6);
            IKLog.debug("AtomMeta", "ik_token parse: \"token:\" prefix removed");
        } else {
            appToken = token;
        }

        return appToken.trim();
    }

    @Override
    public String toString() {
        return "AtomMeta{" +
                "appToken='" + appToken + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", cv='" + cvVersion + '\'' +
                ", cc='" + channelCode + '\'' +
                ", lc='" + licenseCode + '\'' +
                '}';
    }
}
