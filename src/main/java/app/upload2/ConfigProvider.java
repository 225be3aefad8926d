/*
 * Supplies the app id, which UploadClient uses as the token-request URL, and the app key, which it
 * uses in default task names.
 */
package app.upload2;

public interface ConfigProvider {
    String getAppId();

    String getAppKey();
}
