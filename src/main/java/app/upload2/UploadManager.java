package app.upload2;

/**
 * Singleton holding the config that UploadClient reads; upload reports error 1006 until it is set.
 */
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
     * The third argument becomes opt; the task passed on is null, so upload builds a default task.
     */
    public void uploadFile(String str, String str2, String str3, final UploadCallback callback) {
        new UploadClient().uploadLegacy(str, str2, null, null, str3, callback);
    }
}
