/*
 * Supplies the tracker's configuration. It holds the upload URL from the Flutter init call and
 * looks up device and app identity values from AtomManager's device info, or has TrackerFields
 * compute them from this config. Nothing besides uploadUrl is stored here, so each getter reflects
 * the device info at the moment the tracker asks. Batch size and upload interval are fixed
 * constants.
 */
package flutter.analytics;

import app.atom.AtomManager;
import app.tracker.TrackerFields;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Flutter插件交给埋点SDK的配置信息
 */
public class TrackerConfig implements app.tracker.TrackerConfig {

    /**
     * Set once by the constructor; the plugin's init has already rejected null or empty values.
     */
    public final String uploadUrl;

    public TrackerConfig(final String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * The app key reported here is the device info's source info value.
     */
    @Override
    public String getAppKey() {
        return AtomManager.getInstance().getDeviceInfo().getSourceInfo();
    }

    /**
     * The channel slot carries the device info's evid value.
     */
    @Override
    public String getChannel() {
        return AtomManager.getInstance().getDeviceInfo().getEvid();
    }

    /**
     * The SDK version slot carries the device info's smId value.
     */
    @Override
    public String getSdkVersion() {
        return AtomManager.getInstance().getDeviceInfo().getSmId();
    }

    public String getIccid() {
        return AtomManager.getInstance().getDeviceInfo().getIcc();
    }

    /**
     * Computed by TrackerFields from this config, like the other TrackerFields-backed getters
     * below.
     */
    public String getOsInfo() {
        return TrackerFields.getOsInfo(this);
    }

    @Override
    public boolean isDebug() {
        // Debug mode is always off.
        return false;
    }

    @Override
    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Returns null rather than an empty map.
     */
    @Override
    public HashMap<String, String> getExtras() {
        //暂时没有添加扩展参数
        return null;
    }

    @Override
    public String getUid() {
        return AtomManager.getInstance().getDeviceInfo().getUid();
    }

    @Override
    public String getMsid() {
        return TrackerFields.getEncodedIdentifier(this);
    }

    @Override
    public String getMtxId() {
        return TrackerFields.getReservedExtra(this);
    }

    @Override
    public String getMeid() {
        return TrackerFields.getEncodedAltIdentifier(this);
    }

    public String getOsVersion() {
        return AtomManager.getInstance().getDeviceInfo().getOsVersion();
    }

    /**
     * The ad id slot carries the device info's app id.
     */
    @Override
    public String getAdId() {
        return AtomManager.getInstance().getDeviceInfo().getAppId();
    }

    @Override
    public String getImei() {
        return AtomManager.getInstance().getDeviceInfo().getImei();
    }

    @Override
    public String getMtId() {
        return TrackerFields.getReservedValue(this);
    }

    @Override
    public OkHttpClient getHttpClient() {
        return null;
    }

    public String getImsi() {
        return AtomManager.getInstance().getDeviceInfo().getImsi();
    }

    public String getDeviceInfo() {
        return TrackerFields.getDeviceInfo(this);
    }

    @Override
    public long getMaxCacheBytes() {
        return TrackerFields.getMaxCacheBytes(this);
    }

    @Override
    public String getAfid() {
        return TrackerFields.getAfid(this);
    }

    /**
     * Fixed batch size of 10, used together with the 30-second interval below.
     */
    @Override
    public int getMaxBatchSize() {
        return 10;
    }

    /** Seconds: the longest a stored event waits for its upload while sending is on. */
    @Override
    public long getUploadInterval() {
        return 30;
    }

    public String getNetworkInfo() {
        return TrackerFields.getNetworkInfo(this);
    }

    @Override
    public String getNdid() {
        return TrackerFields.getSecondaryId(this);
    }

    public String getUserAgent() {
        return AtomManager.getInstance().getDeviceInfo().getUserAgent();
    }

    /**
     * The app id slot carries the device info's ikAppId, which is separate from the appId value
     * that getAdId returns.
     */
    @Override
    public String getAppId() {
        return AtomManager.getInstance().getDeviceInfo().getIkAppId();
    }

    @Override
    public String getBizCode() {
        // Dart sends whole event ids: no prefix.
        return "";
    }

    @Override
    public String getCv() {
        return AtomManager.getInstance().getDeviceInfo().getCv();
    }

    @Override
    public String getLc() {
        return AtomManager.getInstance().getDeviceInfo().getLc();
    }

    @Override
    public String getCc() {
        return AtomManager.getInstance().getDeviceInfo().getCc();
    }

    @Override
    public String getOaid() {
        return AtomManager.getInstance().getDeviceInfo().getOaid();
    }

    @Override
    public String getLogId() {
        return AtomManager.getInstance().getDeviceInfo().getLogId();
    }
}
