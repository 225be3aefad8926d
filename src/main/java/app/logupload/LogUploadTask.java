/*
 * Runs one log upload on its own background thread. It gathers every regular file under the given
 * directories and drops those whose full path matches the filter. The rest are zipped into a
 * timestamped archive in the log directory. It then asks the upload-token endpoint for a
 * destination and PUTs the archive there with the returned headers. The steps chain through
 * ZipCallback and then network callbacks, while every LogUploadCallback event is posted to the
 * main looper. Failures end the chain with code 1001 (no paths), 1002 (no files), 1003 (zip), 1004
 * (token) or 1005 (upload); success reports effect_url and tracks it as app_log_result.
 */
package app.logupload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.atom.AtomManager;
import app.log2.IKLog;
import app.model.RequestConfig;
import app.model.TypedValue;
import app.request.ServiceRequest;
import app.request.TaskCallback;
import app.tracker.IKTracker;
import app.upload.UrlInfo;
import app.upload3.UploadBatch;
import app.upload3.UploadCheckRequest;
import app.upload3.UploadFileRequest;
import app.upload3.UploadResponse;

import file.digest.LogPathProvider;

import filehash.FileHasher;

import json.adapter.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.fenmeria.network.IKNetworkManager;

class LogUploadTask {
    private static final String TAG = "IKLogUploadManager";

    /**
     * Live set shared with LogUploadManager, read only when the worker thread runs doUpload.
     */
    CopyOnWriteArraySet logPaths;
    /**
     * Null disables filtering; this is the manager's pattern as it stood at construction.
     */
    Pattern filterPattern = null;
    private LogUploadCallback callback;
    /**
     * Every callback event goes through this main-looper handler, so callers receive them on the
     * UI thread in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LogUploadConfig config;

    LogUploadTask(LogUploadConfig config, CopyOnWriteArraySet<String> logPathSet, Pattern filterPattern, LogUploadCallback callback) {
        this.config = config;
        this.logPaths = logPathSet;
        this.filterPattern = filterPattern;
        this.callback = callback;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. Neither stream is closed here, so zipFiles
     * can keep the ZipOutputStream open across entries.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Writes all non-null files as entries of one archive and reports synchronously on the calling
     * thread. onZipped comes after the archive is finished and closed. onError gets the first
     * IOException, after which no further entries are written.
     */
    void zipFiles(final File zipFilePath, Iterable<File> files, ZipCallback listener) {
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));

            int index = 1; // 序号
            for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
                File srcFile = iterator.next();
                if (null == srcFile) {
                    continue;
                }
                String curPath = srcFile.getAbsolutePath();
                // Each entry is named by the last path segment with a running-number prefix.
                // Example: /logs/a/app.log then /logs/b/app.log become 1_app.log and 2_app.log,
                // which keeps same-named files from different directories apart. A path without
                // '/' keeps its full form and does not advance the counter.
                int beginIndex = curPath.lastIndexOf("/");
                if (beginIndex != -1) {
                    curPath = curPath.substring(beginIndex + 1);
                    curPath = (index++) + "_" + curPath;
                }

                ZipEntry entry = new ZipEntry(curPath);
                zos.putNextEntry(entry);
                // 把原始文件内容拷贝到压缩文件中
                FileInputStream fis = new FileInputStream(srcFile);
                copyStream(fis, zos);
                fis.close();
                zos.closeEntry();
            }
            zos.finish();
            zos.close();

            if (listener != null) {
                listener.onZipped(zipFilePath);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Receives zipFiles' result: either the finished archive or the IOException that stopped it.
     */
    interface ZipCallback {

        void onZipped(File outZipFile);

        void onError(Exception error);
    }

    /**
     * Best-effort removal: a false return from File.delete and any exception are ignored, so
     * cleanup never interrupts the callback chain.
     */
    private static void deleteFile(File file) {
        try {
            // 删除失败时忽略
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * 过滤日志文件列表，与 filterPattern 匹配的文件不上传。
     */
    private List<File> filterLogFiles(List<File> files) {
        // With no pattern, the input list is returned unchanged, even if it is null. Otherwise a
        // new list keeps only files whose getPath() does not fully match. Example: with ".*\\.gz",
        // /logs/a.log is kept and /logs/a.log.gz is dropped.
        if (filterPattern == null) {
            return files;
        }
        List<File> result = new ArrayList<>();
        if (files == null || files.isEmpty()) {
            return result;
        }
        for (File f : files) {
            String path = f.getPath();
            if (!filterPattern.matcher(path).matches()) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Stores the file digest twice: as hex in realMd5, and as Base64 in base64. NO_WRAP keeps the
     * Base64 free of line breaks, and buildEntityArray sends it as "md5". If hashing returns null,
     * both fields keep their defaults; if encoding throws, base64 becomes an empty string.
     */
    private void fillFileInfo(UploadFileRequest request, File file) {
        byte[] fileDigest = FileHasher.digestFile(file);
        if (fileDigest != null) {
            request.realMd5 = FileHasher.toHexString(fileDigest);
            String base64 = "";
            try {
                base64 = Base64.encodeToString(fileDigest, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            request.base64 = base64;
        }
    }

    /**
     * Recursively appends every regular file under filePath to fileLists and returns that same
     * list. Null means filePath was empty, missing or not a directory. A directory that cannot be
     * listed adds nothing. Recursive calls ignore the return value because they all append to the
     * shared list, and entries that are neither directories nor regular files are skipped.
     */
    private ArrayList<File> collectFiles(String filePath, ArrayList<File> fileLists) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            IKLog.error(TAG, "Find a non-existent path!!!  path info: " + filePath);
            return null;
        }

        if (!file.isDirectory()) {
            IKLog.error(TAG, "Find a path which is not dir!!!  path info: " + filePath);
            return null;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return fileLists;
        }

        for (int i = 0; i < files.length; i++) {
            File currentFile = files[i];
            if (currentFile.isDirectory()) {
                collectFiles(currentFile.getAbsolutePath(), fileLists);
            } else if (currentFile.isFile()) {
                fileLists.add(currentFile);
            }
        }
        return fileLists;
    }


    /**
     * Returns null for a null or empty list, and an entry whose put throws JSONException is left
     * out. Each object carries type, length, the Base64 digest under "md5", and task.
     */
    private JSONArray buildEntityArray(List<UploadFileRequest> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }

        JSONArray mJsonArray = new JSONArray();
        for (UploadFileRequest model : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", model.type);
                jsonObject.put("length", model.length);
                jsonObject.put("md5", model.base64);
                jsonObject.put("task", model.task);
                mJsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mJsonArray;
    }

    /**
     * Returns at once. Each call starts a new thread named LogUploadTask, so calling it twice on
     * one task runs two uploads.
     */
    public void startTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doUpload(logPaths);
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("LogUploadTask");
        thread.start();
    }

    /**
     * Works in two network steps. First the token endpoint returns an upload URL and headers for
     * this archive; then the archive is PUT to that URL. The archive is deleted when the PUT
     * finishes or fails, and when the token request fails on the network.
     */
    private void uploadFile(final File file) {
        UploadBatch model = new UploadBatch();
        final UploadFileRequest fileModel = new UploadFileRequest();
        fileModel.filePath = file.getAbsolutePath();
        fileModel.type = "log";
        fileModel.length = file.length();
        // The task id is "<ikAppId>/<current millis>". Example: appId 7 at millis 1000 gives
        // "7/1000".
        fileModel.task = AtomManager.getInstance().getDeviceInfo().getIkAppId() + "/" + System.currentTimeMillis();
        model.uid = AtomManager.getInstance().getDeviceInfo().getUid();
        fillFileInfo(fileModel, file);
        ArrayList<UploadFileRequest> fileModels = new ArrayList<>();
        fileModels.add(fileModel);
        model.entityList = fileModels;

        HashMap<String, Object> parma = new HashMap<>();
        // The JSON array is parsed back into UploadCheckRequest[] so the body's "resource" holds
        // typed objects built from the four fields above. The list always has one element here, so
        // buildEntityArray does not return null.
        parma.put("resource", JsonUtils.fromJson(buildEntityArray(model.entityList).toString(), UploadCheckRequest[].class));

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.reqUrl = IKTracker.getInstance().appendParams(config.getUploadTokenUrl(), AtomManager.getInstance().getDeviceInfo().toMap());
        requestConfig.reqType = IKNetworkManager.REQ_TYPE.POST;
        requestConfig.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        requestConfig.reqBody = parma;

        TypedValue<UploadResponse> typedValue = new TypedValue<>(UploadResponse.class);
        IKNetworkManager.getInstance().postTyped(requestConfig, typedValue, new IKNetworkManager.SimpleCallback<UploadResponse>() {
            // Only the first response entry is used, and it must carry headers; an empty or
            // header-less response is reported as a token failure (1004).
            @Override
            public void onSuccess(UploadResponse response) {
                // Task 2 获取地址成功，上传文件
                if (response == null || response.response == null || response.response.size() == 0 || response.response.get(0) == null || response.response.get(0).headers == null) {
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(1004, "Get Token Failed");
                            }
                        });
                    }
                } else {
                    // This is the same object as the outer fileModel, read back from the batch.
                    final UploadFileRequest fileModel = model.entityList.get(0);
                    fileModel.uploadUrlEntity = response.response.get(0);
                    fileModel.uploadState = 0;
                    // Header values arrive as lists, and only the first value of each is sent.
                    // Headers whose list or first value is null are dropped. LinkedHashMap keeps
                    // the source map's iteration order.
                    LinkedHashMap<String, List<String>> map = new LinkedHashMap<>(fileModel.uploadUrlEntity.headers);
                    LinkedHashMap<String, String> filedMap = new LinkedHashMap<>();
                    for (String key : map.keySet()) {
                        List<String> values = map.get(key);
                        if (null != values && null != values.get(0)) {
                            filedMap.put(key, values.get(0));
                        }
                    }

                    // The PUT goes through downloadWithHeaders, with serviceName holding the local
                    // archive path and serviceVersion holding the Content-Type header value. Its
                    // callbacks drive progress and completion.
                    ServiceRequest serviceRequest = new ServiceRequest();
                    serviceRequest.serviceName = fileModel.filePath;
                    serviceRequest.reqUrl = fileModel.uploadUrlEntity.url;
                    serviceRequest.reqType = IKNetworkManager.REQ_TYPE.PUT;
                    serviceRequest.serviceVersion = filedMap.get("Content-Type");

                    IKNetworkManager.getInstance().downloadWithHeaders(serviceRequest, filedMap, new TaskCallback() {
                        @Override
                        public void onStart() {
                        }


                        @Override
                        public void onProgress(final long currentBytes, final long totalBytes, boolean isPause, int percent) {
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onProgress(currentBytes, totalBytes);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Task 5 上传文件成功，删除上传成功的文件
                            deleteFile(file);

                            // Success is reported with effect_url rather than the PUT url, and the
                            // same URL is tracked as an app_log_result event.
                            if (fileModel != null && fileModel.uploadUrlEntity != null) {
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(fileModel.uploadUrlEntity.effect_url);
                                        }
                                    });
                                }
                                UrlInfo urlInfo = new UrlInfo();
                                urlInfo.url = fileModel.uploadUrlEntity.effect_url;
                                IKTracker.getInstance().trackDefault(urlInfo, "app_log_result", "basic");
                            } else {
                                if (callback != null) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFailure(1005, "UploadFileModel is Empty");
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String errorMsg) {
                            // Task 5 上传文件失败
                            deleteFile(file);
                            // Any PUT error maps to 1005; the network layer's own code and message
                            // are not passed on.
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(1005, "Upload Error");
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int networkCode) {
                // Task 4 获取上传地址失败
                deleteFile(file);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(1004, "Get Token Failed");
                        }
                    });
                }
            }
        });
    }

    private void doUpload(CopyOnWriteArraySet<String> logPathSet) {
        // IKLog is flushed before any directory is scanned.
        IKLog.flush();

        // onStart is posted before any checks. A failing run therefore still delivers onStart and
        // then onFailure, in that order, on the main thread.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }
        // Task 0 开始上传
        if (logPathSet != null && logPathSet.size() > 0) {
            // Task 0.1 构建目录
            String zipFilePath = LogPathProvider.getLogDir(config.getContext()) + File.separator + System.currentTimeMillis() + ".zip";
            // The archive is named by the current millis inside LogPathProvider's log directory. A
            // createNewFile failure is only printed, because the FileOutputStream in zipFiles
            // opens or creates the file itself and reports real failures as 1003.
            final File outZipFile = new File(zipFilePath);
            // Task 0.3 创建zip文件
            if (!outZipFile.exists()) {
                try {
                    outZipFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Task 0.4 zip文件

            List<File> baseArray = new ArrayList<>();
            // Paths that are missing, are not directories or cannot be listed are skipped
            // silently; only the combined result is checked.
            for (String dirPath : logPathSet) {
                File file = new File(dirPath);
                if (file.exists() && file.isDirectory() && file.listFiles() != null) {
                    ArrayList<File> fileList = collectFiles(dirPath, new ArrayList<File>());
                    if (fileList != null) {
                        baseArray.addAll(fileList);
                    }
                }
            }

            // 过滤日志文件
            List<File> effectfulArray = filterLogFiles(baseArray);

            // Code 1002 covers both directories with no files and every file being filtered out.
            if (effectfulArray.size() <= 0) {
                // 无上传数据
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(1002, "Nothing in LogPath or LogPath is Wrong");
                        }
                    });
                }
            } else {
                // zipFiles runs on this worker thread and calls uploadFile synchronously from
                // onZipped.
                zipFiles(outZipFile, effectfulArray, new ZipCallback() {
                    @Override
                    public void onZipped(final File outZipFile) {
                        // Task 1 zip 成功，开始上传
                        uploadFile(outZipFile);
                    }

                    @Override
                    public void onError(Exception error) {
                        // Task 1 zip 失败
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(1003, "ZipError");
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Task 0 开始上传发现路径无效
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(1001, "No LogPaths");
                    }
                });
            }
        }
    }
}
