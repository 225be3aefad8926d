/*
 * Supplies the URL key and the stored config value from the ServiceInfoManager singleton. Any
 * Throwable becomes null, so selection falls back to the default stack instead of failing the
 * request.
 */
package net.landevex;

import app.serviceinfo.ServiceInfoManager;

/**
 * 基于本地配置的协议选择
 */
public class ConfigProtocolSelector extends BaseProtocolSelector {
    @Override
    public String getUrlKey(String url) {
        try {
            return ServiceInfoManager.getInstance().resolveUrl(url);
        } catch (Throwable ignore) {}

        return null;
    }

    @Override
    public String getStoredValue(String tag) {
        try {
            return ServiceInfoManager.getInstance().getValue(tag);
        } catch (Throwable ignore) {}

        return null;
    }
}
