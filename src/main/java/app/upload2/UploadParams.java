/*
 * Singleton for upload parameters. getDefaultHeaders returns a fresh copy of the device-info map
 * on each call, which UploadClient appends to the token URL as query parameters. addHeaders merges
 * into a map shared by every caller, and later values overwrite earlier ones for the same key.
 */
package app.upload2;

import app.atom.AtomManager;
import java.util.HashMap;

public class UploadParams {
    public HashMap<String, String> headers = new HashMap<>();
    public static final UploadParams instance = new UploadParams();

    public static UploadParams getInstance() {
        return instance;
    }

    public HashMap<String, String> getDefaultHeaders() {
        return new HashMap<>(AtomManager.getInstance().getDeviceInfo().toMap());
    }

    @Deprecated
    public void addHeaders(HashMap<String, String> hashMap) {
        this.headers.putAll(hashMap);
    }
}
