/*
 * Supplies the Context, app name and three endpoint URLs that the upload manager and its tasks
 * read.
 */
package app.logupload;

import android.content.Context;

public interface LogUploadConfig {
    Context getContext();

    @Deprecated
    String getAppName();

    String getUploadTokenUrl();

    String getResultUpdateUrl();

    String getStatusQueryUrl();
}
