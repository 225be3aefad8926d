/*
 * Wraps one shared OkHttp client behind asynchronous GET, POST and file PUT helpers that report
 * results through callback interfaces instead of return values. Each request method first calls
 * ensureInitialized, which builds the client from the application context if none exists yet. It
 * then turns a RequestConfig or ServiceRequest into an OkHttp Request with buildRequest or
 * buildFileUploadRequest and enqueues it. On OkHttp's callback thread the body is buffered with
 * bufferBody, decoded by readBodyAsString or readBodyAsBytes, and, when parsing is asked for,
 * converted to the callback's type argument or to a TypedValue. Failures arrive as numeric codes:
 * 1001 for I/O, 1002 for a non-success upload response, 1003 for type or parse failure, 1004 when
 * no request can be built, and 1005 when no client exists.
 */
package tech.fenmeria.network;

import android.content.Context;

import app.model.RequestConfig;
import app.model.TypedValue;

import app.request.FileRequestBody;
import app.request.ProgressListener;
import app.request.RequestBodies;
import app.request.ServiceRequest;
import app.request.TaskCallback;

import app.http.client.OkHttpClientFactory;

import json.adapter.JsonUtils;

import net.melsatia.ResponseCallback;
import net.melsatia.ResponseCallbackWithCode;
import net.melsatia.StreamCallback;

import app.util2.AppContextHolder;
import app.log2.NetworkLogger;
import util.TypeResolver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * All request methods read the same okHttpClient field, so a client swapped in with
 * setOkHttpClient is used by every later call, while calls already enqueued keep the client they
 * were created on.
 */
@SuppressWarnings("ALL")
public class IKNetworkManager {


    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    public static final IKNetworkManager INSTANCE = new IKNetworkManager();

    /**
     * Supplies the first client in initialize and wraps any replacement client passed to
     * setOkHttpClient with withInterceptors.
     */
    public final OkHttpClientFactory okHttpClientFactory = new OkHttpClientFactory();
    /**
     * Null until initialize or setOkHttpClient assigns it; the request methods treat null as not
     * initialized. Volatile so that a client assigned on one thread is seen by request methods
     * called on other threads.
     */
    public volatile OkHttpClient      okHttpClient = null;

    public static IKNetworkManager getInstance() {
        return INSTANCE;
    }


    /**
     * 初始化网络管理模块
     */
    public void initialize(Context context) {
        // A null context leaves the client unset, so a later request can still create it through
        // ensureInitialized if AppContextHolder has a context by then.
        if (context == null) {
            NetworkLogger.error("context is null.");
            return;
        }

        // Runs once: a second call keeps the existing client, including one installed earlier by
        // setOkHttpClient.
        if (okHttpClient != null) {
            NetworkLogger.warn("IKNetworkManager has already been initialized.");
            return;
        }

        okHttpClient = okHttpClientFactory.create(context);
    }


    /**
     * 设置OkhttpClient实例
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        // A null argument is ignored and the current client kept; unlike initialize, a non-null
        // argument replaces a client that already exists.
        if (okHttpClient != null) {
            NetworkLogger.info("IKNetworkManager just changed its okhttp client.");
            this.okHttpClient = okHttpClientFactory.withInterceptors(okHttpClient);
        }
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }



    /**
     * Called at the start of every request method. When no client exists it falls back to
     * AppContextHolder's context; if that is also null nothing happens and the caller still finds
     * okHttpClient null.
     */
    public final void ensureInitialized() {
        if (okHttpClient == null) {
            Context context = AppContextHolder.getContext();
            if (context != null) {
                initialize(context);
            }
        }
    }



    /**
     * Adapts a TaskCallback to the StreamCallback that downloadFile expects, forwarding start,
     * progress and error unchanged. A null callback is passed on as null, so downloadFile runs
     * without any notifications.
     */
    @Deprecated
    public <T extends TypedValue> void downloadLegacy(ServiceRequest sr, final TaskCallback callback) {
        downloadFile(sr, callback == null ? null : new StreamCallback() {
            @Override
            public void onResponse(String traceId, Response response) {
                // Only signals completion. The response body is closed here without being read.
                response.close();
                // Reached only for a successful response; a non-success status or a transport
                // failure arrives through onError with 1002 or 1001 instead.
                callback.onFinish();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onProgress(long useTime, long bytesRead, boolean done, int percentage) {
                // These values come from the FileRequestBody built in buildFileUploadRequest,
                // because downloadFile passes this StreamCallback to it as the progress listener.
                callback.onProgress(useTime, bytesRead, done, percentage);
            }

            @Override
            public void onStart() {
                callback.onStart();
            }
        });
    }

    /**
     * 带有Header的文件请求
     */
    @Deprecated
    public <T extends TypedValue> void downloadWithHeaders(ServiceRequest sr, LinkedHashMap<String, String> headers, final TaskCallback callback) {
        // Writes into the caller's ServiceRequest, so the object keeps these headers after the
        // call; buildFileUploadRequest then copies them into the PUT request.
        sr.headers = headers;
        downloadLegacy(sr, callback);
    }

    /**
     * 以PUT方式发送本地文件的一般流程
     */
    public void downloadFile(ServiceRequest sr, final StreamCallback callback) {
        // Sends the file named by the ServiceRequest to sr.reqUrl with PUT and hands the raw
        // Response to the callback; nothing is written to disk here.
        ensureInitialized();
        // Unlike the request methods below, a missing client is only logged here, and the callback
        // receives no error.
        if (okHttpClient == null) {
            NetworkLogger.error("please init IKNetworkManager first!");
            return;
        }

        // The callback doubles as the upload progress listener of the request body.
        Request request = buildFileUploadRequest(sr, callback);
        if (request == null) {
            NetworkLogger.error("request can not be null!");
            if (callback != null) {
                callback.onError(1004, "request can not be null!");
            }
            return;
        }


        // newCall binds the request to the client held at this moment, so a later setOkHttpClient
        // does not affect this call.
        Call call = okHttpClient.newCall(request);
        // onStart runs on the calling thread before the call is queued, ahead of any progress,
        // error or response notification.
        if (callback != null) {
            callback.onStart();
        }

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // The IOException itself is dropped; every transport failure becomes 1001 with
                    // a fixed message.
                    callback.onError(1001, "Network Error");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Read before the status check so a failed response can still be identified: a 500
                // carrying X-Trace-Id abc produces "Result Error, traceId = abc".
                String traceId = getTraceId(response);
                if (!response.isSuccessful()) {
                    if (callback != null) {
                        callback.onError(1002, "Result Error, traceId = " + traceId);
                    }
                    // Closed here because the callback never receives the failed response.
                    response.close();
                } else {
                    if (callback != null) {
                        // The open response is handed over unread; the callback then owns it and
                        // has to close it, as downloadLegacy's adapter does.
                        callback.onResponse(traceId, response);
                    }
                }
            }

        });
    }


    /**
     * Get请求获取解析后的结果
     */
    public <T> void getParsed(final RequestConfig config, final ResponseCallback<T> callback) {
        // Issues the request described by config, GET unless reqType is already set, and delivers
        // the body converted to the callback's type argument. The conversion is chosen at response
        // time: the raw string when needParse is false, the bytes for byte[], the string for
        // String, otherwise a JSON parse into that class.
        ensureInitialized();

        // With no callback the problem can only be logged.
        if (okHttpClient == null) {
            if (callback != null) {
                callback.onFailure(1005, "基础网络库未初始化", null);
            }else {
                NetworkLogger.error("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            // Filling in the default writes to the caller's config, so a config reused later keeps
            // reqType GET.
            if (config.reqType == null) {
                config.reqType = REQ_TYPE.GET;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onFailure(1004, "构建request时出现异常", throwable);
                return;
            }else {
                NetworkLogger.error("found a exception when building request: " + throwable.toString());
            }
        }

        // Null comes from buildRequest for a reqType it has no case for, such as PUT.
        if (request == null) {
            if (callback != null) {
                callback.onFailure(1004, "request为空", null);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);
        // Both methods of this Callback run on an OkHttp worker thread, not the caller's, so any
        // UI work inside the callback needs its own thread switch.
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // With no callback the response is closed without reading its body.
                if (callback == null) {
                    response.close();
                    return;
                }
                // The whole body is read into memory before any decoding, so a connection dropped
                // mid-body becomes 1001 here instead of a truncated string; bufferBody has already
                // closed the response in that case.
                if (!bufferBody(response)) {
                    callback.onFailure(1001, "网络请求异常", null);
                    return;
                }

                // The HTTP status is not checked, so the body of a 404 or 500 still goes through
                // parsing and can reach onSuccess; getWithCode passes the status along so callers
                // can tell.
                String traceId = getTraceId(response);
                Headers headers = response.headers();
                if (!config.needParse) {
                    // The (T) cast is unchecked, so nothing here verifies that the callback's type
                    // argument is String.
                    String json = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(traceId, headers, (T) json);
                    return;
                }

                // The first class returned becomes the target type; an empty list or a null first
                // entry ends as 1003.
                ArrayList<Class> types = TypeResolver.resolveGenericTypes(callback);
                if (types.size() <= 0) {
                    callback.onFailure(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class typeCls = types.get(0);
                if (typeCls == null) {
                    callback.onFailure(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                // byte[] is tested before any string read so binary bodies are never decoded
                // through a charset.
                if (typeCls.equals(byte[].class)) {
                    byte[] bytes = readBytesOf(IKNetworkManager.this, response);
                    if (bytes == null) {
                        callback.onFailure(1001, "网络请求异常", null);
                        return;
                    }
                    callback.onSuccess(traceId, headers, (T) bytes);
                    return;
                }

                String json = readStringOf(IKNetworkManager.this, response);
                if (typeCls.equals(String.class)) {
                    callback.onSuccess(traceId, headers, (T) json);
                    return;
                }

                // A null result from JsonUtils is treated as parse failure and reported as 1003
                // with the class's canonical name and the trace id.
                Object result = JsonUtils.fromJson(json, typeCls);
                if (result != null) {
                    callback.onSuccess(traceId, headers, (T) result);
                }else {
                    String errorMsg = String.format("Json解析失败, 解析模型 = %s, traceId = %s", typeCls.getCanonicalName(), traceId);
                    callback.onFailure(1003, errorMsg, null);
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // Only this path passes the underlying IOException to the callback; failures
                    // detected in onResponse pass null.
                    callback.onFailure(1001, "网络请求异常", e);
                }
            }

        });
    }


    /**
     * Get请求获取解析后的结果, 并获取httpCode
     */
    public <T> void getWithCode(final RequestConfig config, final ResponseCallbackWithCode<T> callback) {
        // Same flow as getParsed, except onSuccess also receives response.code(), so a caller can
        // tell a 200 from a 404 whose body was parsed just the same.
        ensureInitialized();

        if (okHttpClient == null) {
            if (callback != null) {
                callback.onFailure(1005, "基础网络库未初始化", null);
            }else {
                NetworkLogger.error("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (config.reqType == null) {
                config.reqType = REQ_TYPE.GET;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onFailure(1004, "构建request时出现异常", throwable);
                return;
            }else {
                NetworkLogger.error("found a exception when building request: " + throwable.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onFailure(1004, "request为空", null);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!bufferBody(response)) {
                    callback.onFailure(1001, "网络请求异常", null);
                    return;
                }

                String traceId = getTraceId(response);
                // The raw status, such as 404, is passed on even when the body parses without
                // error.
                int httpCode = response.code();
                Headers headers = response.headers();
                if (!config.needParse) {
                    String json = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(traceId, httpCode, headers, (T) json);
                    return;
                }

                ArrayList<Class> types = TypeResolver.resolveGenericTypes(callback);
                if (types.size() <= 0) {
                    callback.onFailure(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class typeCls = types.get(0);
                if (typeCls == null) {
                    callback.onFailure(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                if (typeCls.equals(byte[].class)) {
                    byte[] bytes = readBytesOf(IKNetworkManager.this, response);
                    if (bytes == null) {
                        callback.onFailure(1001, "网络请求异常", null);
                        return;
                    }
                    callback.onSuccess(traceId, httpCode, headers, (T) bytes);
                    return;
                }

                String json = readStringOf(IKNetworkManager.this, response);
                if (typeCls.equals(String.class)) {
                    callback.onSuccess(traceId, httpCode, headers, (T) json);
                    return;
                }

                Object result = JsonUtils.fromJson(json, typeCls);
                if (result != null) {
                    callback.onSuccess(traceId, httpCode, headers, (T) result);
                }else {
                    String errorMsg = String.format("Json解析失败, 解析模型 = %s, traceId = %s", typeCls.getCanonicalName(), traceId);
                    callback.onFailure(1003, errorMsg, null);
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(1001, "网络请求异常", e);
                }
            }

        });
    }

    /**
     * Get请求获取自定义的类型为T
     */
    public <T extends TypedValue> void getTyped(final RequestConfig config, final T typedValue, final SimpleCallback callback) {
        // Variant for TypedValue targets: the caller supplies an object that parses the body
        // itself, and SimpleCallback receives only the value or a bare error code, with no
        // message, trace id or headers.
        ensureInitialized();
        if (okHttpClient == null) {
            if (callback != null) {
                callback.onError(1005);
            }else {
                NetworkLogger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (config.reqType == null) {
                config.reqType = REQ_TYPE.GET;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            // The exception is printed and not rethrown; request stays null and the check below
            // reports it as 1004.
            throwable.printStackTrace();
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }


        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!bufferBody(response)) {
                    callback.onError(1001);
                    return;
                }
                // In unparsed mode the body string is delivered whatever typedValue is.
                if (!config.needParse) {
                    String strBody = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(strBody);
                    return;
                }

                // A null typedValue skips the byte[] branch and is reported as 1003 further down.
                if (typedValue != null && typedValue.getValueType() == byte[].class) {
                    byte[] array = readBytesOf(IKNetworkManager.this, response);
                    if (array == null) {
                        callback.onError(1001);
                        return;
                    }
                    callback.onSuccess(array);
                    return;
                }

                String strBody = readStringOf(IKNetworkManager.this, response);
                // typedValue parses the string itself; when parseValue returns true its getValue
                // result is delivered, while false or a null typedValue gives 1003.
                if (typedValue != null && typedValue.parseValue(strBody)) {
                    callback.onSuccess(typedValue.getValue());
                } else {
                    callback.onError(1003);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001);
                }
            }

        });
    }


    /**
     * post请求获取解析后的结果
     */
    public <T> void postParsed(final RequestConfig config, final ResponseCallback<T> callback) {
        // Mirrors getParsed but defaults reqType to POST, so buildRequest builds a body chosen by
        // config.buildType.
        ensureInitialized();
        if (okHttpClient == null) {
            if (callback != null) {
                callback.onFailure(1005, "基础网络库未初始化", null);
            }else {
                NetworkLogger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (config.reqType == null) {
                // Only an unset reqType is defaulted, so a config already set to GET is still sent
                // as a GET through this method.
                config.reqType = REQ_TYPE.POST;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onFailure(1004, "构建request时出现异常", throwable);
                return;
            }else {
                NetworkLogger.error("构建request时出现异常: " + throwable.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onFailure(1004, "request为空", null);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!bufferBody(response)) {
                    callback.onFailure(1001, "网络请求异常", null);
                    return;
                }
                String traceId = getTraceId(response);
                Headers headers = response.headers();
                if (!config.needParse) {
                    String json = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(traceId, headers, (T) json);
                    return;
                }

                ArrayList<Class> types = TypeResolver.resolveGenericTypes(callback);
                if (types.size() <= 0) {
                    callback.onFailure(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class typeCls = types.get(0);
                if (typeCls == null) {
                    callback.onFailure(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                if (typeCls.equals(byte[].class)) {
                    byte[] bytes = readBytesOf(IKNetworkManager.this, response);
                    if (bytes == null) {
                        callback.onFailure(1001, "网络请求异常", null);
                        return;
                    }
                    callback.onSuccess(traceId, headers, (T) bytes);
                    return;
                }

                String json = readStringOf(IKNetworkManager.this, response);
                if (typeCls.equals(String.class)) {
                    callback.onSuccess(traceId, headers, (T) json);
                    return;
                }

                Object result = JsonUtils.fromJson(json, typeCls);
                if (result != null) {
                    callback.onSuccess(traceId, headers, (T) result);
                }else {
                    // Unlike the GET variants, this message carries neither the model class nor
                    // the trace id.
                    callback.onFailure(1003, "Json解析失败", null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(1001, "网络请求异常", e);
                }
            }

        });
    }

    /**
     * post请求获取解析后的结果, 并获取httpCode
     */
    public <T> void postWithCode(final RequestConfig config, final ResponseCallbackWithCode<T> callback) {
        // POST counterpart of getWithCode: POST when reqType is unset, with the HTTP status passed
        // to onSuccess.
        ensureInitialized();

        if (okHttpClient == null) {
            if (callback != null) {
                callback.onFailure(1005, "基础网络库未初始化", null);
            }else {
                NetworkLogger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (config.reqType == null) {
                config.reqType = REQ_TYPE.POST;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            if (callback != null) {
                callback.onFailure(1004, "构建request时出现异常", throwable);
                return;
            }else {
                NetworkLogger.error("构建request时出现异常: " + throwable.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onFailure(1004, "request为空", null);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!bufferBody(response)) {
                    callback.onFailure(1001, "网络请求异常", null);
                    return;
                }

                int httpCode = response.code();
                String traceId = getTraceId(response);
                Headers headers = response.headers();
                if (!config.needParse) {
                    String json = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(traceId, httpCode, headers, (T) json);
                    return;
                }

                ArrayList<Class> types = TypeResolver.resolveGenericTypes(callback);
                if (types.size() <= 0) {
                    callback.onFailure(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class typeCls = types.get(0);
                if (typeCls == null) {
                    callback.onFailure(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                if (typeCls.equals(byte[].class)) {
                    byte[] bytes = readBytesOf(IKNetworkManager.this, response);
                    if (bytes == null) {
                        callback.onFailure(1001, "网络请求异常", null);
                        return;
                    }
                    callback.onSuccess(traceId, httpCode, headers, (T) bytes);
                    return;
                }

                String json = readStringOf(IKNetworkManager.this, response);
                if (typeCls.equals(String.class)) {
                    callback.onSuccess(traceId, httpCode, headers, (T) json);
                    return;
                }

                Object result = JsonUtils.fromJson(json, typeCls);
                if (result != null) {
                    callback.onSuccess(traceId, httpCode, headers, (T) result);
                }else {
                    callback.onFailure(1003, "Json解析失败", null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(1001, "网络请求异常", e);
                }
            }

        });
    }


    /**
     * post请求获取自定义的类型为T
     */
    public <T extends TypedValue> void postTyped(final RequestConfig config, final T typedValue, final SimpleCallback callback) {
        // POST counterpart of getTyped, with the same response handling and error codes.
        ensureInitialized();
        if (okHttpClient == null) {
            if (callback != null) {
                callback.onError(1005);
            }else {
                NetworkLogger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (config.reqType == null) {
                config.reqType = REQ_TYPE.POST;
            }
            request = buildRequest(config);
        } catch (Throwable throwable) {
            // As in getTyped, the exception is only printed, and the null request is reported as
            // 1004 below.
            throwable.printStackTrace();
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004);
            }else {
                NetworkLogger.error("request can not be null!");
            }
            return;
        }


        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!bufferBody(response)) {
                    callback.onError(1001);
                    return;
                }

                if (!config.needParse) {
                    String strBody = readStringOf(IKNetworkManager.this, response);
                    callback.onSuccess(strBody);
                    return;
                }
                if (typedValue != null && typedValue.getValueType() == byte[].class) {
                    byte[] array = readBytesOf(IKNetworkManager.this, response);
                    if (array == null) {
                        callback.onError(1001);
                        return;
                    }
                    callback.onSuccess(array);
                    return;
                }

                String strBody = readStringOf(IKNetworkManager.this, response);
                if (typedValue != null && typedValue.parseValue(strBody)) {
                    callback.onSuccess(typedValue.getValue());
                } else {
                    callback.onError(1003);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001);
                }
            }

        });
    }


    /**
     * Maps a RequestConfig to an OkHttp Request: GET ignores reqBody and buildType, while POST
     * picks its body builder from buildType. Returns null for a null config or for a reqType
     * without a case here, which is PUT.
     */
    public final Request buildRequest(RequestConfig config) {
        Request request = null;
        if (config == null) return request;

        // A null reqType throws NullPointerException from the enum switch; the request methods
        // above assign a default first, so this arises only when buildRequest is called directly.
        switch (config.reqType) {
            case GET:{
                Request.Builder requestBuilder = new Request.Builder().url(config.reqUrl);
                requestBuilder.method("GET", null);
                if (config.headers != null) {
                    // Request.Builder.headers replaces the builder's whole header set with the
                    // map's entries.
                    requestBuilder.headers(Headers.of(config.headers));
                }
                request = requestBuilder.build();
            } break;

            case POST: {
                RequestBody body = null;
                // A null buildType throws from this switch as well, which the request methods
                // report as 1004.
                switch (config.buildType) {
                    case TEXT: {
                        body = RequestBodies.createTextBody(config.reqBody);
                        break;
                    }

                    case JSON: {
                        body = RequestBodies.createJsonBody(config);
                        break;
                    }

                    case FORM_DATA: {
                        body = RequestBodies.createFormBody(config);
                        break;
                    }

                    case BYTE: {
                        // BYTE bodies come from extInfo rather than reqBody.
                        body = RequestBodies.createBinaryBody(config.extInfo);
                        break;
                    }
                }

                Request.Builder requestBuilder = new Request.Builder().url(config.reqUrl);
                requestBuilder.post(body);
                if (config.headers != null) {
                    requestBuilder.headers(Headers.of(config.headers));
                }
                request = requestBuilder.build();
            } break;

            default:
                break;
        }

        return request;
    }

    /**
     * Builds the PUT request used by downloadFile, wrapping the file in a FileRequestBody that is
     * given the listener for progress.
     */
    public final Request buildFileUploadRequest(ServiceRequest sr, final ProgressListener listener) {
        // The file path comes from serviceName and the media type from serviceVersion. A path that
        // does not exist gives null, which downloadFile logs and reports to the callback as 1004.
        File file = new File(sr.serviceName);
        if (!file.exists()) {
            return null;
        }

        // An identity hash of this call's File object is passed to FileRequestBody together with
        // the file.
        int fileHash = System.identityHashCode(file);
        // OkHttp's MediaType.parse returns null for a malformed type string, and the body is then
        // built with a null media type.
        MediaType mediaType = MediaType.parse(sr.serviceVersion);
        FileRequestBody requestBody = new FileRequestBody(fileHash, mediaType, file, listener);
        Request.Builder requestBuilder = new Request.Builder().url(sr.reqUrl);
        requestBuilder.put(requestBody);

        if (sr.headers != null) {
            requestBuilder.headers(Headers.of(sr.headers));
        }

        return requestBuilder.build();
    }

    /**
     * Buffers the whole body so it can be read afterwards. False, with the response closed, when
     * the body cannot be read to its end.
     */
    public final boolean bufferBody(Response response) {
        try {
            // request(Long.MAX_VALUE) keeps reading until the source is exhausted and returns
            // false at end of stream, so its return value is ignored and only an IOException
            // counts as failure.
            response.body().source().request(Long.MAX_VALUE);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            response.close();
            return false;
        }
    }

    /**
     * 将ResponseBody转换为字符串
     */
    public final String readBodyAsString(Response response) {
        ResponseBody responseBody = null;
        // Fallback charset used when there is no Content-Type or it names no charset:
        // "application/json" decodes as UTF-8, while "text/plain; charset=GBK" decodes as GBK.
        Charset responseCharset = Charset.forName("UTF-8");
        MediaType contentType;

        // A null response or a missing body gives null, not an empty string.
        if (response == null) {
            return null;
        }

        responseBody = response.body();
        if (responseBody == null) {
            return null;
        } else {
            BufferedSource bufferedSource = responseBody.source();
            try {
                // Buffers the whole body before decoding. The request methods have already buffered
                // it whole with bufferBody, which reports a body cut short as 1001.
                bufferedSource.request(Long.MAX_VALUE); // Buffer the entire body.
            }catch (IOException e) {
                e.printStackTrace();
            }

            Buffer buffer = bufferedSource.buffer();
            contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    responseCharset = contentType.charset(responseCharset);
                } catch (UnsupportedCharsetException e) {
                    // An unsupported charset is logged and the UTF-8 fallback stays in effect.
                    e.printStackTrace();
                }
            }
            // Decoding a clone leaves the buffered bytes in place, so a later read of the same
            // body still finds all of them.
            return buffer.clone().readString(responseCharset);
        }
    }

    /**
     * 将ResponseBody转换为byte[]
     */
    public final byte[] readBodyAsBytes(Response response) {
        ResponseBody responseBody = null;
        // Starts as an empty array so a missing body gives zero bytes; a failed read gives null.
        byte[] resultBytes = new byte[0];
        responseBody = response.body();
        if (responseBody == null) {
            return resultBytes;
        } else {
            try {
                // Reads the whole body into memory. An I/O failure or OutOfMemoryError is logged
                // and null is returned, which the callers report as 1001.
                resultBytes = responseBody.bytes();
            } catch (IOException | OutOfMemoryError exp) {
                NetworkLogger.error("获取byteBody异常" + exp.toString());
                resultBytes = null;
            }
        }

        return resultBytes;
    }

    /**
     * Never returns null: without an X-Trace-Id header the result is an empty string, so error
     * messages end in "traceId = " with nothing after it.
     */
    public final String getTraceId(Response response) {
        String traceId = response.header("X-Trace-Id");
        return traceId == null ? "" : traceId;
    }






    /**
     * OKHTTP服务请求类型
     */
    public enum REQ_TYPE {
        /**
         * buildRequest has no PUT case, so a RequestConfig with PUT yields a null request and
         * error 1004; file PUTs are built by buildFileUploadRequest instead.
         */
        GET, POST, PUT;
    }

    public enum BUILD_TYPE {
        /**
         * Read only for POST requests, where each value selects one RequestBodies builder in
         * buildRequest.
         */
        FORM_DATA, BYTE, JSON, TEXT;
    }

    /**
     * getTyped and postTyped take it as a raw type, so onSuccess may receive a String, a byte[] or
     * a TypedValue's value depending on needParse and the value type.
     */
    public interface SimpleCallback<T> {
        void onSuccess(T t);

        void onError(int code);
    }

    // 供回调内部类读取响应内容的静态入口
    public static byte[] readBytesOf(IKNetworkManager mgr, Response response) {
        // Takes the manager as an argument; the anonymous callbacks above pass
        // IKNetworkManager.this.
        return mgr.readBodyAsBytes(response);
    }

    /**
     * Returns null for a null response or missing body, as readBodyAsString does.
     */
    public static String readStringOf(IKNetworkManager mgr, Response response) {
        return mgr.readBodyAsString(response);
    }

    public static String readTraceIdOf(IKNetworkManager mgr, Response response) {
        return mgr.getTraceId(response);
    }

}
