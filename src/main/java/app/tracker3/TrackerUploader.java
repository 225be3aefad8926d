/*
 * Uploads tracking data as a gzip-compressed POST body: uploadLines and uploadEvents turn strings
 * or LogRecords into newline-separated JSON, compress it and pass the bytes to sendBytes, which
 * builds the URL from the tracker config and shared parameters and posts through IKNetworkManager.
 * Every outcome reaches the registered callbacks first, then the per-call callback. The enabled
 * flag is checked on entry and again in sendBytes.
 */
package app.tracker3;

import app.model.BaseResponse;
import app.model.RequestConfig;
import app.model.TypedValue;
import app.tracker.IKTracker;
import app.tracker.TrackerConfig;
import app.util5.GzipUtils;
import app.util5.UrlBuilder;

import digest.LogRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import tech.fenmeria.network.IKNetworkManager;
import tech.fenmeria.tracker.TrackerAtomManager;
import tech.fenmeria.tracker.model.TrackerPriority;

/**
 * 埋点服务
 */
public class TrackerUploader {

    /**
     * Starts true; setEnabled can switch uploads off from any thread, and each upload checks it
     * before sending.
     */
    public final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Callbacks registered here receive every upload's outcome, in insertion order, besides the
     * per-call callback.
     */
    public final CopyOnWriteArraySet<TrackerCallback> callbacks = new CopyOnWriteArraySet<TrackerCallback>();

    /**
     * One non-null record gives its JSON with no trailing newline; records a, null, b give a's
     * JSON, newline, b's JSON, newline; an empty array or a single null gives an empty string.
     */
    public static String toJsonLines(LogRecord[] events) {
        String json;
        if (events.length == 1 && events[0] != null) {
            json = events[0].toJson();
        } else {
            StringBuilder sb = new StringBuilder();
            for (LogRecord event : events) {
                if (event == null) {
                    continue;
                }
                sb.append(event.toJson());
                sb.append("\n");
            } // for
            json = sb.toString();
        }

        return json;
    }

    /**
     * Every line, the last included, ends with a newline, so lines x and y become x, newline, y,
     * newline. getBytes() without an argument uses the platform default charset.
     */
    public static byte[] compressLines(List<String> events) {
        StringBuilder sb = new StringBuilder();
        for (String event : events) {
            sb.append(event);
            sb.append("\n");
        }

        return GzipUtils.compress(sb.toString().getBytes());
    }

    public static byte[] compressEvents(LogRecord[] events) {
        String json = toJsonLines(events);

        return GzipUtils.compress(json.getBytes());
    }

    /**
     * Registered callbacks hear first, then each extra; a single null callback arrives as a
     * one-element array holding null and is skipped.
     */
    public void notifyFailure(String msg, TrackerCallback... more) {
        for (TrackerCallback c : callbacks) {
            if (null != c) {
                c.onFailure(msg);
            }
        }

        if (more != null) {
            for (TrackerCallback c : more) {
                if (null != c) {
                    c.onFailure(msg);
                }
            }
        }
    }

    public void notifySuccess(String msg, TrackerCallback... more) {
        for (TrackerCallback c : callbacks) {
            if (null != c) {
                c.onSuccess(msg);
            }
        }

        if (more != null) {
            for (TrackerCallback c : more) {
                if (null != c) {
                    c.onSuccess(msg);
                }
            }
        }
    }

    public void notifyFinished(TrackerCallback... more) {
        for (TrackerCallback c : callbacks) {
            if (null != c) {
                c.onFinish();
            }
        }

        if (more != null) {
            for (TrackerCallback c : more) {
                if (null != c) {
                    c.onFinish();
                }
            }
        }
    }

    /**
     * 发送Json Lines
     */
    public void uploadLines(List<String> jsonLines, TrackerPriority priority, TrackerCallback callback) {
        // Reports through callbacks instead of throwing when the tracker is uninitialized or
        // uploads are disabled; nothing is compressed or sent.
        if (!IKTracker.getInstance().isInitialized()) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("开关未打开，无法发送埋点", callback);
            return;
        }

        byte[] rawBytes = compressLines(jsonLines);

        sendBytes(rawBytes, priority, callback);
    }

    /**
     * 发送二进制数据
     */
    public final void sendBytes(byte[] rawBytes, TrackerPriority priority, TrackerCallback callback) {
        // sendBytes is public, so it checks initialization itself, here by requiring a config.
        TrackerConfig config = IKTracker.getInstance().getConfig();
        if (config == null) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("开关未打开，无法发送埋点", callback);
            return;
        }

        // 获取埋点参数
        Map<String, String> params = TrackerAtomManager.getInstance().buildParams();
        // The priority's level string joins the shared parameters, so it travels in the query
        // string, not the body.
        params.put("md_priority", priority.getLevelString());

        String baseUploadUrl = config.getUploadUrl();
        String url = UrlBuilder.addQueryParams(baseUploadUrl, params);
        // A null URL from UrlBuilder ends the upload with a failure naming the base URL.
        if (url == null) {
            notifyFailure("未获取到正确的url, url=null, baseUploadUrl=" + baseUploadUrl, callback);
            return;
        }

        RequestConfig rc = new RequestConfig();
        rc.reqUrl = url;
        rc.reqType = IKNetworkManager.REQ_TYPE.POST;
        rc.buildType = IKNetworkManager.BUILD_TYPE.BYTE;

        HashMap<String, Object> extInfo = new HashMap<String, Object>();
        // The compressed body is handed over in extInfo under the key bytes, alongside the BYTE
        // build type.
        extInfo.put("bytes", rawBytes);

        rc.extInfo = extInfo;

        TypedValue<BaseResponse> response = new TypedValue<BaseResponse>(BaseResponse.class);
        IKNetworkManager.getInstance().postTyped(rc, response, new IKNetworkManager.SimpleCallback<BaseResponse>() {

            @Override
            public void onSuccess(BaseResponse res) {
                // A null response or one whose isSuccess is false counts as failure, reported with
                // dm_error and error_msg, or empty strings when the response is null; success
                // reaches callbacks through onFinish.
                if (res == null || !res.isSuccess()) {
                    notifyFailure(String.format("send failed: code=%s, msg=%s",
                            res != null ? res.dm_error : "", res != null ? res.error_msg : ""), callback);
                } else {
                    notifyFinished(callback);
                }
            }

            @Override
            public void onError(int errCode) {
                // Transport errors carry only the numeric code, e.g. send failed: code=500.
                notifyFailure(String.format("send failed: code=%s", errCode), callback);
            }
        });
    }

    /**
     * 发送日志事件
     */
    public void uploadEvents(LogRecord[] events, TrackerPriority priority, TrackerCallback callback) {
        if (!IKTracker.getInstance().isInitialized()) {
            notifyFailure("iktrack has not been initialized!！无法发送埋点", callback);
            return;
        }

        if (!isEnabled()) {
            notifyFailure("埋点发送开关未打开，无法发送埋点", callback);
            return;
        }

        // Records pass through toJsonLines, so null records are dropped before compression.
        byte[] rawBytes = compressEvents(events);

        sendBytes(rawBytes, priority, callback);
    }


    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public void addCallback(TrackerCallback callback) {
        callbacks.add(callback);
    }
}
