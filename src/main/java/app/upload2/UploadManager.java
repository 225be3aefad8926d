/*
 * Singleton that holds the ConfigProvider which UploadClient reads at the start of each upload.
 * setConfig must run before uploading, or every upload fails with 1006.
 */
package app.upload2;

import java.util.HashMap;

public class UploadManager {
    public ConfigProvider config;
    public static final UploadManager instance = new UploadManager();


    public static UploadManager getInstance() {
        return instance;
    }

    public ConfigProvider getConfig() {
        return this.config;
    }

    public void setConfig(ConfigProvider configProvider) {
        this.config = configProvider;
    }

    /**
     * The query parameters (their "task") and headers go on to uploadLegacy; str3 becomes opt.
     */
    public void uploadFile(String str, String str2, HashMap<String, String> queryParams, HashMap<String, String> headers, String str3, final UploadCallback callback) {
        // Each call creates a new UploadClient, and with it a new main-looper Handler.
        new UploadClient().uploadLegacy(str, str2, queryParams, headers, str3, callback);
    }
}
