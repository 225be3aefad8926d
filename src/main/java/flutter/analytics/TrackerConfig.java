package flutter.analytics;

import app.atom.AtomManager;
import app.tracker.TrackerFields;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * Flutter插件交给埋点SDK的配置信息
 */
public class TrackerConfig implements app.tracker.TrackerConfig {

    public final String uploadUrl;

    public TrackerConfig(final String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public String getAppKey() {
        return AtomManager.getInstance().getDeviceInfo().getSourceInfo();
    }

    @Override
    public String getChannel() {
        return AtomManager.getInstance().getDeviceInfo().getEvid();
    }

    @Override
    public String getSdkVersion() {
        return AtomManager.getInstance().getDeviceInfo().getSmId();
    }

    @Override
    public String getIccid() {
        return AtomManager.getInstance().getDeviceInfo().getIcc();
    }

    @Override
    public String getOsInfo() {
        return TrackerFields.getOsInfo(this);
    }

    @Override
    public boolean isDebugMode() {
        // Debug mode is always off, and uploads go in batches of at most 10 events.
        return false;
    }

    @Override
    public String getUploadUrl() {
        return uploadUrl;
    }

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
    public String getHashedK() {
        return TrackerFields.getHashedK(this);
    }

    @Override
    public String getEmptyB() {
        return TrackerFields.getEmptyB(this);
    }

    @Override
    public String getHashedJ() {
        return TrackerFields.getHashedJ(this);
    }

    @Override
    public String getOsVersion() {
        return AtomManager.getInstance().getDeviceInfo().getOsVersion();
    }

    @Override
    public String getAndroidId() {
        return AtomManager.getInstance().getDeviceInfo().getAppId();
    }

    @Override
    public String getImei() {
        return AtomManager.getInstance().getDeviceInfo().getImei();
    }

    @Override
    public String getEmptyA() {
        return TrackerFields.getEmptyA(this);
    }

    @Override
    public OkHttpClient getHttpClient() {
        // Returns null, leaving the tracker to use its own HTTP client.
        return null;
    }

    @Override
    public String getImsi() {
        return AtomManager.getInstance().getDeviceInfo().getImsi();
    }

    @Override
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

    @Override
    public int getMaxBatchSize() {
        return 10;
    }

    @Override
    public String getNetworkInfo() {
        return TrackerFields.getNetworkInfo(this);
    }

    @Override
    public String getSecondaryId() {
        return TrackerFields.getSecondaryId(this);
    }

    @Override
    public String getUserAgent() {
        return AtomManager.getInstance().getDeviceInfo().getUserAgent();
    }
}
