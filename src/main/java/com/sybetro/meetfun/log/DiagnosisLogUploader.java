package com.sybetro.meetfun.log;

import app.log2.IKLog;
import app.logupload.LogUploadManager;

import org.json.JSONObject;

/**
 * The server's diagnosis commands that come as messages: a "client_log" command asks the log
 * uploader whether the server wants the logs, which then uploads them and reports their URL, as
 * its own status query at init does. Both paths hand their messages here: the message bridge's
 * (MessageBridgePlugin) and the long connection's (DiagnosisHandler).
 */
public final class DiagnosisLogUploader {
    private static final String TAG = "DiagnosisLogUploader";
    private static final DiagnosisLogUploader INSTANCE = new DiagnosisLogUploader();

    private DiagnosisLogUploader() {
    }

    public static DiagnosisLogUploader getInstance() {
        return INSTANCE;
    }

    /** Other commands are not a diagnosis and are left alone. */
    public void handleDiagnosisMessage(JSONObject message) {
        // A null message, or one with no cmd (optString gives ""), is ignored.
        if (message != null && "client_log".equals(message.optString("cmd"))) {
            IKLog.info(TAG, "client_log command from the server: " + message);
            // This only asks. Whether logs are uploaded depends on the server's answer to this
            // query.
            LogUploadManager.getInstance().queryFetchTask();
        }
    }
}
