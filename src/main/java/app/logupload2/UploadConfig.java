/*
 * Immutable settings handed to LogUploadManager.init, exposing the three endpoint URLs, an app
 * name and the context through the LogUploadConfig getters.
 */
package app.logupload2;

import android.content.Context;

import app.logupload.LogUploadConfig;

public class UploadConfig implements LogUploadConfig {
    public final Context context;
    public final String bizName;
    public final String tokenUrl;
    public final String queryStatusUrl;
    public final String updateResultUrl;

    public UploadConfig(Context context, String bizName, String tokenUrl, String queryStatusUrl, String updateResultUrl) {
        this.context = context;
        this.bizName = bizName;
        this.tokenUrl = tokenUrl;
        this.queryStatusUrl = queryStatusUrl;
        this.updateResultUrl = updateResultUrl;
    }

    @Override
    public String getUploadTokenUrl() {
        return tokenUrl;
    }

    @Override
    public String getStatusQueryUrl() {
        return queryStatusUrl;
    }

    @Override
    public String getResultUpdateUrl() {
        return updateResultUrl;
    }

    @Override
    public String getAppName() {
        // A null bizName is reported as "", so the manager never receives null here; the other
        // getters return their values unchanged, including a null context.
        return bizName == null ? "" : bizName;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
