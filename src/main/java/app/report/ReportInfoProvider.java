/*
 * Supplies the tracker's configuration. Most device and user fields are read fresh on each call
 * from AtomManager's device info, and some are computed by TrackerFields from this provider. The
 * upload address comes from ServiceInfoManager, and the rest are fixed values.
 */
package app.report;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import com.google.common.base.Supplier;

import app.atom.AtomManager;
import app.serviceinfo.ServiceInfoManager;
import app.tracker.TrackerConfig;
import app.tracker.TrackerFields;

public class ReportInfoProvider implements TrackerConfig {

    /**
     * Public and mutable; getFallbackValue returns it as it stands, so a caller may replace it at
     * any time.
     */
    public String fallbackValue = "";
    public Supplier<String> valueSupplier = null;

    /**
     * Never returns null: with no supplier, or with a supplier that yields null, the result is "".
     */
    public String getSuppliedValue() {
        if (valueSupplier == null) {
            return "";
        }

        String value = valueSupplier.get();
        return value != null ? value : "";
    }

    @Override
    public String getCv() {
        return AtomManager.getInstance().getDeviceInfo().getCv();
    }

    @Override
    public String getCc() {
        return AtomManager.getInstance().getDeviceInfo().getCc();
    }

    public String getDeviceId() {
        return AtomManager.getInstance().getDeviceInfo().getDeviceId();
    }

    @Override
    public String getLc() {
        return AtomManager.getInstance().getDeviceInfo().getLc();
    }

    public String getOsInfo() {
        // Passes this provider itself to TrackerFields, as do getMsid, getMtxId, getDeviceInfo,
        // getMaxCacheBytes, getAfid, getNetworkInfo, getNdid, getMeid and getMtId.
        return TrackerFields.getOsInfo(this);
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getUploadUrl() {
        // Looked up under the CLIENT_LOG_UPLOAD key on every call, so a change in service info
        // shows up at the next read.
        return ServiceInfoManager.getInstance().getValue("CLIENT_LOG_UPLOAD");
    }

    @Override
    public HashMap<String, String> getExtras() {
        // Returns null rather than an empty map, so no extra fields come from this provider.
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

    public String getSessionId() {
        return AtomManager.getInstance().getDeviceInfo().getSessionId();
    }

    @Override
    public String getImei() {
        return AtomManager.getInstance().getDeviceInfo().getImei();
    }

    public String getImsi() {
        return AtomManager.getInstance().getDeviceInfo().getImsi();
    }

    public String getFallbackValue() {
        return fallbackValue;
    }

    @Override
    public OkHttpClient getHttpClient() {
        // Returns null, so this provider hands the tracker no HTTP client.
        return null;
    }

    @Override
    public String getSdkVersion() {
        // Returns the device info's SmId value; there is no separate version field here.
        return AtomManager.getInstance().getDeviceInfo().getSmId();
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

    public String getNetworkInfo() {
        return TrackerFields.getNetworkInfo(this);
    }

    @Override
    public String getNdid() {
        return TrackerFields.getSecondaryId(this);
    }

    public String getModel() {
        // Returns the device info's user agent string.
        return AtomManager.getInstance().getDeviceInfo().getUserAgent();
    }

    @Override
    public int getMaxBatchSize() {
        // A fixed batch size of 10; the upload interval below is also fixed.
        return 10;
    }

    /** Seconds: the longest a stored event waits for its upload while sending is on. */
    @Override
    public long getUploadInterval() {
        return 30;
    }

    @Override
    public String getAppKey() {
        return AtomManager.getInstance().getDeviceInfo().getSourceInfo();
    }

    @Override
    public String getChannel() {
        // Returns the Evid value, just as getAppKey returns the source info, both from device
        // info.
        return AtomManager.getInstance().getDeviceInfo().getEvid();
    }

    @Override
    public String getAppId() {
        return AtomManager.getInstance().getDeviceInfo().getIkAppId();
    }

    @Override
    public String getBizCode() {
        // Each caller names its whole event id, or its prefix (trackWithFlag): none here.
        return "";
    }

    @Override
    public String getOaid() {
        return AtomManager.getInstance().getDeviceInfo().getOaid();
    }

    @Override
    public String getMeid() {
        return TrackerFields.getEncodedAltIdentifier(this);
    }

    @Override
    public String getAdId() {
        // Returns device info's getAppId, while getAppId above returns getIkAppId, so the two
        // names read different fields.
        return AtomManager.getInstance().getDeviceInfo().getAppId();
    }

    @Override
    public String getMtId() {
        return TrackerFields.getReservedValue(this);
    }

    @Override
    public String getLogId() {
        return AtomManager.getInstance().getDeviceInfo().getLogId();
    }
}
