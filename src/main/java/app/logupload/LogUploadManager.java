/*
 * Process-wide singleton that decides when app logs get uploaded and hands each upload to a new
 * LogUploadTask. init stores a validated config once. Once the app is in the foreground, it then
 * asks the status-query endpoint whether an upload is wanted, either at the main thread's first
 * idle moment or after a fixed delay on older Android. A status of 1 triggers uploadLogs, and a
 * successful upload's URL is sent back through confirmFetchResult. registerShake adds a
 * user-driven trigger that pauses shake detection while its upload runs. Most entry points refuse
 * to work until init has set the config.
 */
package app.logupload;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import app.atom.AtomManager;
import app.atom.ReportParams;
import app.lifecycle.AppForegroundTracker;
import app.lifecycle.ConnectionListener;
import app.log2.IKLog;
import app.model.BaseResponse;
import app.model.RequestConfig;
import app.model.TypedValue;
import app.tracker.IKTracker;
import app.upload.QueryResponse;

import tech.fenmeria.log.upload.shake.IKShakeShake;
import tech.fenmeria.network.IKNetworkManager;

public class LogUploadManager {

    private static final String TAG = "IKLogUploadManager";

    private static final LogUploadManager INSTANCE = new LogUploadManager();

    /**
     * Directories to upload from, and duplicate paths collapse into one entry. A copy-on-write set
     * lets the upload thread iterate it while other threads add to it without
     * ConcurrentModificationException. The same live set is handed to every LogUploadTask.
     */
    private final CopyOnWriteArraySet<String> logPaths = new CopyOnWriteArraySet<>();
    /**
     * Main-looper handler; unregisterShake clears anything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until init succeeds; most public methods check it and log, return or throw while it is
     * null.
     */
    private LogUploadConfig config;
    private IKShakeShake shakeShake;
    /**
     * Null means no filtering; set by setFilterRegex and read by each new task when it is
     * constructed.
     */
    private Pattern filterPattern = null;

    /**
     * Null or empty paths are rejected with a log line. Existence is not checked here;
     * LogUploadTask skips paths that are not listable directories when it scans.
     */
    public void addLogPath(String path) {
        if (TextUtils.isEmpty(path)) {
            IKLog.error(TAG, "can not add an empty path.");
            return;
        }
        logPaths.add(path);
    }

    /**
     * 检查ikatom的版本
     */
    private void checkIkatomVersion() {
        ReportParams params = AtomManager.getInstance().getDeviceInfo();
        try {
            // getIkAppId is called only to probe that the linked ikatom library has that method.
            // If it is absent at run time, the JVM raises NoSuchMethodError, which is turned into
            // an Error that aborts init.
            IKLog.verbose(TAG, "ikatom的版本已通过检查, appId=" + params.getIkAppId());
        } catch (NoSuchMethodError e) {
            throw new Error("当前ikatom的版本不支持ik_appid, 请升级到支持的版本", e);
        }
    }

    /**
     * Posts the uploaded file's URL to the result-update endpoint as a JSON body {app_name,
     * result: {url}}, with device info appended as query parameters. The outcome is only logged;
     * the caller gets no feedback.
     */
    public void confirmFetchResult(final String url) {
        if (config == null) {
            IKLog.error(TAG, "IKLogFetcher is not initialized, reject to confirm fetch result.");
            return;
        }

        IKLog.info(TAG, "confirming log file fetch result ...");
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.reqUrl = IKTracker.getInstance().appendParams(config.getResultUpdateUrl(), AtomManager.getInstance().getDeviceInfo().toMap());
        requestConfig.reqType = IKNetworkManager.REQ_TYPE.POST;
        requestConfig.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        requestConfig.reqBody = new HashMap<>();
        requestConfig.reqBody.put("app_name", config.getAppName());
        // The nested map is put into the body before "url" is added. That still works because the
        // body holds a reference to this same map object.
        HashMap map = new HashMap<>();
        requestConfig.reqBody.put("result", map);
        map.put("url", url);

        TypedValue<BaseResponse> typedValue = new TypedValue<>(BaseResponse.class);

        IKNetworkManager.getInstance().postTyped(requestConfig, typedValue, new IKNetworkManager.SimpleCallback<BaseResponse>() {
            @Override
            public void onError(int networkErrorCode) {
                IKLog.error(TAG, "Confirm log file fetch result failed, caused by network request, network error code: " + networkErrorCode + ".");
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                if (baseResponse == null) {
                    IKLog.error(TAG, "Confirm log file fetch result failed, no response.");
                    return;
                }

                // dm_error 0 means the server accepted the result; any other value is logged with
                // the server's error_msg.
                if (baseResponse.dm_error == 0) {
                    IKLog.debug(TAG, "Confirm log file fetch result successfully.");
                } else {
                    IKLog.error(TAG, "Confirm log file fetch result failed, error code: " + baseResponse.dm_error + ", error msg: " + baseResponse.error_msg + ".");
                }
            }
        });
    }

    /**
     * Validation order matters. The ikatom check and the config checks run before the re-init
     * guard, so even a second call with a bad config throws. A second valid call only logs a
     * warning and keeps the first config.
     */
    public void init(LogUploadConfig config) {
        // check ikatom version
        checkIkatomVersion();

        if (config == null) {
            throw new RuntimeException("LogUploadConfig is NULL!!!");
        }
        if (config.getContext() == null) {
            throw new IllegalArgumentException("Context is empty.");
        }
        if (TextUtils.isEmpty(config.getResultUpdateUrl())) {
            throw new IllegalArgumentException("Result update url is empty, check your 'getResultUpdateUrl' function.");
        }
        if (TextUtils.isEmpty(config.getStatusQueryUrl())) {
            throw new IllegalArgumentException("Status query url is empty, check your 'getStatusQueryUrl' function.");
        }

        if (this.config != null) {
            IKLog.warn(TAG, "IKLogUploader has been initialized, reject to re-initialize.");
            return;
        }
        this.config = config;

        // When in the background the query waits for the next onForeground callback; when already
        // in the foreground it is scheduled right away.
        if (!AppForegroundTracker.getInstance().isForeground()) {
            // The listener removes itself before scheduling, so the query runs only on the first
            // return to the foreground, not on every one.
            AppForegroundTracker.getInstance().addListener(new ConnectionListener() {

                @Override
                public void onForeground() {
                    AppForegroundTracker.getInstance().removeListener(this);
                    scheduleQuery();
                }

                @Override
                public void onBackground() {
                }
            });
        } else {
            scheduleQuery();
        }

        IKLog.debug(TAG, "IKLogUploader is initialized.");
    }

    private void scheduleQuery() {
        // Looper.getQueue() exists only from API 23, hence the version split. On newer systems the
        // query runs once, the first time the main queue has no pending messages. Older systems
        // fall back to a fixed 10 000 ms delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    queryFetchTask();
                    return false; // 返回false表示只执行一次
                }
            });
        } else {
            // 在6.0以下，直接延迟10秒获取
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryFetchTask();
                }
            }, 10 * 1000);
        }
    }

    /**
     * Also callable directly; before init it logs and returns. Sends app_name in a JSON body to
     * the status-query endpoint. Only data.status == 1 starts uploadLogs, and the resulting URL is
     * then confirmed through confirmFetchResult. Network and parse errors are only logged.
     */
    public void queryFetchTask() {
        if (config == null) {
            IKLog.error(TAG, "IKLogUploadManager is not initialized, reject to query fetch task.");
            return;
        }

        IKLog.info(TAG, "querying log fetch task ...");
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.reqUrl = IKTracker.getInstance().appendParams(config.getStatusQueryUrl(), AtomManager.getInstance().getDeviceInfo().toMap());
        requestConfig.reqType = IKNetworkManager.REQ_TYPE.POST;
        requestConfig.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        requestConfig.reqBody = new HashMap<>();
        requestConfig.reqBody.put("app_name", config.getAppName());
        TypedValue<QueryResponse> typedValue = new TypedValue<>(QueryResponse.class);

        IKNetworkManager.getInstance().postTyped(requestConfig, typedValue, new IKNetworkManager.SimpleCallback<QueryResponse>() {
            @Override
            public void onError(int networkErrorCode) {
                IKLog.error(TAG, "query log fetch task failed, caused by network request, network error code: " + networkErrorCode + ".");
            }

            @Override
            public void onSuccess(QueryResponse response) {
                if (response == null || response.data == null) {
                    IKLog.error(TAG, "query log fetch task failed, caused by parse response failed!");
                    return;
                }

                // Example: status 1 uploads; status 0 or any other value just logs that the status
                // was received.
                if (response.data.status == 1) {
                    IKLog.debug(TAG, "query log fetch task successfully , be ready to upload log file.");
                    uploadLogs(new LogUploadCallback() {
                        @Override
                        public void onFailure(int code, String msg) {
                            IKLog.error(TAG, "Fetch log file failed, error code: " + code + ", error msg: " + msg);
                        }

                        @Override
                        public void onProgress(long current, long total) {

                        }

                        @Override
                        public void onStart() {
                            IKLog.debug(TAG, "Start to fetch log file.");
                        }

                        @Override
                        public void onSuccess(String url) {
                            IKLog.debug(TAG, "Fetch log file successfully.");
                            // Closes the loop: the URL from LogUploadTask's success is reported
                            // back to the server.
                            confirmFetchResult(url);
                        }
                    });
                } else {
                    IKLog.debug(TAG, "query log fetch task successfully, not need to upload log file, status: " + response.data.status + ".");
                }
            }
        });
    }

    /**
     * Throws before init because the detector needs the config's Context. A shake stops the
     * detector, so further shakes cannot start parallel uploads while one runs. The wrapping
     * callback restarts detection on success or failure and forwards every event to oriCallback
     * when it is non-null.
     */
    public void registerShake(final LogUploadCallback oriCallback) {
        if (config == null) {
            throw new RuntimeException("You should init 'IKLogUploadManager' First!!!");
        }
        shakeShake = new IKShakeShake(config.getContext());
        shakeShake.start();
        shakeShake.setOnShakeListener(new IKShakeShake.OnShakeListener() {
            @Override
            public void onShake() {
                // shakeShake is read when the event fires, so after unregisterShake nulls it, the
                // wrapper neither stops nor restarts any detector.
                if (shakeShake != null) {
                    shakeShake.stop();
                }

                LogUploadCallback callback = new LogUploadCallback() {
                    @Override
                    public void onFailure(int code, String msg) {
                        if (shakeShake != null) {
                            shakeShake.start();
                        }

                        if (oriCallback != null) {
                            oriCallback.onFailure(code, msg);
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        if (oriCallback != null) {
                            oriCallback.onProgress(current, total);
                        }
                    }

                    @Override
                    public void onStart() {
                        if (oriCallback != null) {
                            oriCallback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(String url) {
                        if (shakeShake != null) {
                            shakeShake.start();
                        }

                        if (oriCallback != null) {
                            oriCallback.onSuccess(url);
                        }
                    }
                };

                uploadLogs(callback);
            }
        });

        IKLog.debug(TAG, "register shake successfully.");
    }

    /**
     * 设置正则表达式，过滤不需要上传的文件； 匹配的文件将不传递；
     */
    public void setFilterRegex(String regex) {
        // Null or empty clears the filter. The PatternSyntaxException from Pattern.compile is
        // rethrown as IllegalArgumentException, and the previous filter stays in place. The task
        // uses matches(), so the regex must cover the whole path. Example: ".*\\.tmp" excludes
        // /logs/a.tmp, while "tmp" alone excludes nothing.
        if (regex != null && !regex.isEmpty()) {
            try {
                filterPattern = Pattern.compile(regex);
            } catch (Exception e) {
                throw new IllegalArgumentException("你写的字符串:" + regex + "，不是合格的正则表达式，请好好检查检查", e);
            }
        } else {
            filterPattern = null;
        }
    }

    /**
     * Clears pending posts on the manager's handler, then stops and drops the detector; with no
     * detector it only logs.
     */
    public void unregisterShake() {
        handler.removeCallbacksAndMessages(null);
        if (shakeShake != null) {
            shakeShake.stop();
            shakeShake = null;
            IKLog.debug(TAG, "unregister shake successfully.");
            return;
        }

        IKLog.debug(TAG, "need not to unregister shake.");
    }

    /**
     * IKLog's nameSuffix, when set, is added to the shared logPaths set itself. It therefore stays
     * there for every later upload, and being a set, repeated calls do not duplicate it. It is
     * scanned like any other path, which yields files only if it names an existing directory.
     */
    public void uploadLogs(LogUploadCallback callback) {
        String packageName = null;
        if (IKLog.getConfig() != null) {
            packageName = IKLog.getConfig().nameSuffix;
        }

        if (logPaths != null && !TextUtils.isEmpty(packageName)){
            logPaths.add(packageName);
        }

        startUpload(logPaths, callback);
    }

    /**
     * Each call builds an independent task on its own thread, so two calls can overlap. The set is
     * passed by reference, and the task reads it only when its thread runs.
     */
    public void startUpload(CopyOnWriteArraySet<String> logPathSet, LogUploadCallback callback) {
        if (config == null) {
            IKLog.error(TAG, "You should init loguploader First!!!");
            return;
        }
        LogUploadTask task = new LogUploadTask(config, logPathSet, filterPattern , callback);
        task.startTask();
    }

    public static LogUploadManager getInstance() {
        return INSTANCE;
    }
}
