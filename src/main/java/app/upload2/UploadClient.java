/*
 * Uploads one file in two network steps. upload first checks the config, path and file, then fills
 * an UploadFileRequest with type, length, task, opt and MD5 digest. It POSTs that request as the
 * "resource" list to the app-id URL with device parameters appended. From the first entry of the
 * response it takes an upload URL and headers, then sends the file there with a PUT through
 * downloadFile. Every result reaches the UploadCallback by way of a Handler on the main looper,
 * and each call builds its own batch, so the handler is the only state kept between uploads.
 */
package app.upload2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import app.atom.AtomManager;
import app.model.RequestConfig;
import app.model.TypedValue;
import app.request.ServiceRequest;
import app.upload3.UploadBatch;
import app.upload3.UploadCheckRequest;
import app.upload3.UploadFileRequest;
import app.upload3.UploadResponse;
import app.upload3.UploadUrlEntity;
import filehash.FileHasher;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import json.adapter.JsonUtils;
import net.melsatia.StreamCallback;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tech.fenmeria.network.IKNetworkManager;

public class UploadClient {
    /**
     * Bound to the main looper in the constructor; every callback is posted through it, so
     * callbacks run on the main thread in the order they were posted.
     */
    public Handler handler;

    public UploadClient() {
        this.handler = null;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * When digestFile returns null, neither digest field is set. Otherwise realMd5 gets the hex
     * form, which later goes to onComplete, and base64 gets the Base64 form, which goes out as
     * "md5". If Base64 encoding throws, base64 falls back to an empty string while realMd5 keeps
     * the hex.
     */
    public final void fillFileDigest(UploadFileRequest uploadFileRequest, File file) {
        byte[] digestFile = FileHasher.digestFile(file);
        if (digestFile != null) {
            uploadFileRequest.realMd5 = FileHasher.toHexString(digestFile);
            String str = "";
            try {
                str = Base64.encodeToString(digestFile, Base64.NO_WRAP);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            uploadFileRequest.base64 = str;
        }
    }

    /**
     * Returns null for a null or empty list. It builds one object per request with the keys type,
     * length, md5 (the Base64 digest), task and opt. A request whose put throws is skipped, so the
     * array can be shorter than the list.
     */
    public final JSONArray buildEntityJson(List<UploadFileRequest> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }
        JSONArray jSONArray = new JSONArray();
        for (UploadFileRequest uploadFileRequest : list) {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("type", uploadFileRequest.type);
                jSONObject.put("length", uploadFileRequest.length);
                jSONObject.put("md5", uploadFileRequest.base64);
                jSONObject.put("task", uploadFileRequest.task);
                jSONObject.put("opt", uploadFileRequest.opt);
                jSONArray.put(jSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jSONArray;
    }

    public final String appendParams(String str, Map<String, String>... mapArr) {
        if (TextUtils.isEmpty(str)) {
            // The empty-URL check throws an Error subclass rather than an Exception, so catch
            // blocks that only catch Exception will not stop it.
            throw new IllegalAccessError("URL为空");
        }
        StringBuffer stringBuffer = new StringBuffer();
        // Adds "?" when the URL has neither a query nor a trailing "?"; a URL with a query is kept
        // as it is. For example, "h/p" gives "h/p?"; each pair below adds its own "&".
        if (Uri.parse(str).getQueryParameterNames().size() != 0) {
            stringBuffer.append(str);
        } else if (str.charAt(str.length() - 1) != '?') {
            stringBuffer.append(str + "?");
        } else {
            stringBuffer.append(str);
        }
        if (mapArr != null) {
            for (Map<String, String> map : mapArr) {
                if (map != null && map.size() > 0) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        // Entries with a null value are left out entirely rather than sent empty.
                        // Maps are applied in the order given, so a key present in two maps
                        // appears twice.
                        if (entry.getValue() != null) {
                            String key = entry.getKey();
                            String obj = entry.getValue().toString();
                            // A separator goes before every pair unless the buffer ends with "?",
                            // so "h/p?a=1" with b=2 becomes "h/p?a=1&b=2".
                            if (stringBuffer.lastIndexOf("?") != stringBuffer.length() - 1) {
                                stringBuffer.append("&");
                            }
                            try {
                                // Only the value is URL-encoded, as UTF-8; the key is appended
                                // raw. For example, key "n" with value "a b" becomes "n=a+b".
                                stringBuffer.append(key + "=" + URLEncoder.encode(obj, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Requests an upload URL for the file, then PUTs the file to it; callbacks run on the main thread.
     */
    public void upload(String str, String filePath, String str3, String str4, final UploadCallback uploadCallback) {
        String token;
        // Checks run in this order: a null config gives 1006, an empty path gives 1002, and a
        // missing file gives 1001. Each check stops before any network call, and when the callback
        // is null nothing is reported.
        ConfigProvider config = UploadManager.getInstance().getConfig();
        if (config == null) {
            if (uploadCallback != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        uploadCallback.onError(1006, "config is null!");
                    }
                });
            }
        } else if (TextUtils.isEmpty(filePath)) {
            if (uploadCallback != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        uploadCallback.onError(1002, "file path is empty!");
                    }
                });
            }
        } else {
            final File file = new File(filePath);
            if (!file.exists()) {
                if (uploadCallback != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            uploadCallback.onError(1001, "no such file!");
                        }
                    });
                    return;
                }
                return;
            }
            final UploadBatch uploadTask = new UploadBatch();
            UploadFileRequest uploadFileRequest = new UploadFileRequest();
            uploadFileRequest.filePath = file.getAbsolutePath();
            uploadFileRequest.type = str;
            uploadFileRequest.length = file.length();
            // Without a task, the default is the app key, a slash and the current milliseconds.
            // For example, key "k" at 123 ms gives "k/123".
            if (TextUtils.isEmpty(str3)) {
                token = config.getAppKey() + "/" + System.currentTimeMillis();
            } else {
                token = str3;
            }
            uploadFileRequest.task = token;
            // Replacing null with an empty string keeps the "opt" key in the JSON, because
            // JSONObject.put with a null value removes the key.
            if (str4 == null) {
                str4 = "";
            }
            uploadFileRequest.opt = str4;
            uploadTask.uid = AtomManager.getInstance().getDeviceInfo().getUid();
            // The digest has to be filled before buildEntityJson, which reads base64 for the "md5"
            // field.
            fillFileDigest(uploadFileRequest, file);
            ArrayList arrayList = new ArrayList();
            arrayList.add(uploadFileRequest);
            uploadTask.entityList = arrayList;
            HashMap hashMap = new HashMap();
            // The JSON array is serialized and parsed back into UploadCheckRequest[], which
            // becomes the POST body under "resource". buildEntityJson cannot return null here
            // because the list holds one request.
            hashMap.put("resource", JsonUtils.fromJson(buildEntityJson(uploadTask.entityList).toString(), UploadCheckRequest[].class));
            RequestConfig requestConfig = new RequestConfig();
            // The device-info map from getDefaultHeaders is appended to the app-id URL as query
            // parameters, not as HTTP headers.
            requestConfig.reqUrl = appendParams(config.getAppId(), UploadParams.getInstance().getDefaultHeaders());
            requestConfig.reqType = IKNetworkManager.REQ_TYPE.POST;
            requestConfig.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
            requestConfig.reqBody = hashMap;
            IKNetworkManager.getInstance().postTyped(requestConfig, new TypedValue(UploadResponse.class), new IKNetworkManager.SimpleCallback<UploadResponse>() {
                // A failed token request and a malformed response both reach the callback as 1004.
                public void onError(int i) {
                    if (uploadCallback != null) {
                        UploadClient.this.handler.post(new Runnable() {
                            public void run() {
                                uploadCallback.onError(1004, "Get Token Failed");
                            }
                        });
                    }
                }

                public void onSuccess(UploadResponse uploadResponse) {
                    // Only entry 0 of the response is used, and it must exist and carry headers.
                    if (uploadResponse == null || uploadResponse.response == null || uploadResponse.response.size() <= 0 || uploadResponse.response.get(0) == null || uploadResponse.response.get(0).headers == null) {
                        if (uploadCallback != null) {
                            UploadClient.this.handler.post(new Runnable() {
                                public void run() {
                                    uploadCallback.onError(1004, "Get Token Failed");
                                }
                            });
                            return;
                        }
                        return;
                    }
                    UploadFileRequest uploadFileRequest = uploadTask.entityList.get(0);
                    uploadFileRequest.uploadUrlEntity = uploadResponse.response.get(0);
                    uploadFileRequest.uploadState = 0;
                    // The response headers map each name to a list; only names whose first value
                    // is not null are kept.
                    LinkedHashMap linkedHashMap = new LinkedHashMap(uploadFileRequest.uploadUrlEntity.headers);
                    LinkedHashMap linkedHashMap2 = new LinkedHashMap();
                    // Keep only the first value of each header
                    for (String str : (Set<String>) linkedHashMap.keySet()) {
                        List list = (List) linkedHashMap.get(str);
                        if (!(list == null || list.get(0) == null)) {
                            linkedHashMap2.put(str, (String) list.get(0));
                        }
                    }
                    ServiceRequest serviceRequest = new ServiceRequest();
                    serviceRequest.serviceName = uploadFileRequest.filePath;
                    serviceRequest.reqUrl = uploadFileRequest.uploadUrlEntity.url;
                    serviceRequest.reqType = IKNetworkManager.REQ_TYPE.PUT;
                    // The request carries the local file path in serviceName and the Content-Type
                    // header value in serviceVersion; that value is null when no such header came
                    // back.
                    serviceRequest.serviceVersion = (String) linkedHashMap2.get("Content-Type");
                    serviceRequest.headers = linkedHashMap2;
                    IKNetworkManager.getInstance().downloadFile(serviceRequest, new StreamCallback() {
                        public void onStart() {
                            if (uploadCallback != null) {
                                UploadClient.this.handler.post(new Runnable() {
                                    public void run() {
                                        uploadCallback.onStart();
                                    }
                                });
                            }
                        }

                        // Bytes so far and the total are forwarded; the flag and the int are not
                        // passed on.
                        public void onProgress(final long j, final long j2, boolean z, int i) {
                            if (uploadCallback != null) {
                                UploadClient.this.handler.post(new Runnable() {
                                    public void run() {
                                        uploadCallback.onProgress(j, j2);
                                    }
                                });
                            }
                        }

                        // Every transfer error becomes 1005, whatever its own code and message.
                        public void onError(int i, String str) {
                            if (uploadCallback != null) {
                                UploadClient.this.handler.post(new Runnable() {
                                    public void run() {
                                        uploadCallback.onError(1005, "Upload Error");
                                    }
                                });
                            }
                        }

                        // onComplete reports effect_url when it is present and falls back to url
                        // otherwise, together with the hex MD5 and the PUT response's headers.
                        public void onResponse(String str, final Response response) {
                            if (uploadCallback != null) {
                                if (uploadFileRequest == null || uploadFileRequest.uploadUrlEntity == null || uploadFileRequest.uploadUrlEntity.effect_url == null) {
                                    UploadClient.this.handler.post(new Runnable() {
                                        public void run() {
                                            uploadCallback.onComplete(uploadFileRequest.uploadUrlEntity.url, uploadFileRequest.realMd5, response.headers());
                                        }
                                    });
                                } else {
                                    UploadClient.this.handler.post(new Runnable() {
                                        public void run() {
                                            uploadCallback.onComplete(uploadFileRequest.uploadUrlEntity.effect_url, uploadFileRequest.realMd5, response.headers());
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Deprecated
    public void uploadLegacy(String str, String str2, HashMap<String, String> hashMap, HashMap<String, String> hashMap2, String str3, final UploadCallback uploadCallback) {
        if (hashMap2 != null) {
            UploadParams.getInstance().addHeaders(hashMap2);
        }
        upload(str, str2, hashMap != null ? hashMap.get("task") : "", str3, uploadCallback);
    }
}
