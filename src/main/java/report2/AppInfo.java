/*
 * Plain holder for device, app, channel, user, region and token values. level is fixed at
 * construction, while the other fields are public, mutable and never validated.
 */
package report2;

public class AppInfo {
    /**
     * Final, so it can only be set through the constructor.
     */
    public final int level;

    // 设备标记唯一ID
    public String deviceId;
    // 应用ID
    public String appId;
    // 应用渠道标记
    public String channel;
    public String sdkVersion;
    public String appName;
    public String userId;
    public String region;
    /**
     * Has a getter but no setter, so it can only be assigned through the public field.
     */
    public String token;

    public AppInfo(int level) {
        this.level = level;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getUserId() {
        return userId;
    }

    public int getLevel() {
        return level;
    }

    public String getRegion() {
        return region;
    }
    public String getToken() {
        return token;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * channel has a setter but no getter, so readers use the public field.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }



    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }



    public void setAppName(String appName) {
        this.appName = appName;
    }


    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
