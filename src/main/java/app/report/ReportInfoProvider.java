package app.report;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import com.google.common.base.Supplier;

import app.atom.AtomManager;
import app.serviceinfo.ServiceInfoManager;
import app.tracker.TrackerConfig;
import app.tracker.TrackerFields;

/**
 * Tracker configuration: device fields come from AtomManager's device info on every call, so
 * values follow later changes to it.
 */
public class ReportInfoProvider implements TrackerConfig {

    /**
     * Returned by getFallbackValue as-is; callers may assign it at any time.
     */
    public String fallbackValue = "";
    public Supplier<String> valueSupplier = null;

    @Override
    public String getSuppliedValue() {
        if (valueSupplier == null) {
            return "";
        }

        String value = valueSupplier.get();
        return value != null ? value : "";
    }

    @Override
    public String getClientVersion() {
        return AtomManager.getInstance().getDeviceInfo().getCv();
    }

    @Override
    public String getChannel() {
        return AtomManager.getInstance().getDeviceInfo().getCc();
    }

    @Override
    public String getDeviceId() {
        return AtomManager.getInstance().getDeviceInfo().getDeviceId();
    }

    @Override
    public String getLicense() {
        return AtomManager.getInstance().getDeviceInfo().getLc();
    }

    @Override
    public String getOsVersion() {
        return TrackerFields.getOsVersion(this);
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getLogUploadUrl() {
        return ServiceInfoManager.getInstance().getValue("CLIENT_LOG_UPLOAD");
    }

    @Override
    public HashMap<String, String> getExtras() {
        return null;
    }

    @Override
    public String getUid() {
        return AtomManager.getInstance().getDeviceInfo().getUid();
    }

    @Override
    public String getManufacturer() {
        return TrackerFields.getManufacturer(this);
    }

    @Override
    public String getNetworkType() {
        return TrackerFields.getNetworkType(this);
    }

    @Override
    public String getSessionId() {
        return AtomManager.getInstance().getDeviceInfo().getSessionId();
    }

    @Override
    public String getImei() {
        return AtomManager.getInstance().getDeviceInfo().getImei();
    }

    @Override
    public String getImsi() {
        return AtomManager.getInstance().getDeviceInfo().getImsi();
    }

    @Override
    public String getFallbackValue() {
        return fallbackValue;
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        return null;
    }

    @Override
    public String getSmid() {
        return AtomManager.getInstance().getDeviceInfo().getSmId();
    }

    @Override
    public String getAppName() {
        return TrackerFields.getAppName(this);
    }

    @Override
    public long getInstallTime() {
        return TrackerFields.getInstallTime(this);
    }

    @Override
    public String getPlatform() {
        return TrackerFields.getPlatform(this);
    }

    @Override
    public String getLanguage() {
        return TrackerFields.getLanguage(this);
    }

    @Override
    public String getTimezone() {
        return TrackerFields.getTimezone(this);
    }

    @Override
    public String getModel() {
        return AtomManager.getInstance().getDeviceInfo().getUserAgent();
    }

    @Override
    public int getUploadBatchSize() {
        return 10;
    }
}
