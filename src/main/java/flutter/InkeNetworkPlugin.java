/*
 * Flutter plugin that answers method-channel calls by building HTTP requests for IKNetworkManager
 * and replying with the outcome. Each request handler reads url, queryParams and headers from the
 * call and uses buildUrl to append the device info from AtomManager as query parameters. It then
 * rejects an empty or unparsable URL with PluginErrors.invalidParam and fills a RequestConfig. The
 * get and post paths return the body as a string through SimpleCallback. The get2/inkeGet and
 * post2/inkePost paths return a map of headers, body and status code, with the body as bytes when
 * parseType is 2. Replies from network callbacks are handed to MainThreadPoster.post.
 */
package flutter;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.atom.AtomManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log2.NetworkLogger;
import app.util2.MainThreadPoster;

import app.model.BaseResponse;
import app.model.RequestConfig;
import app.model.TypedValue;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import net.melsatia.ResponseCallbackWithCode;

import app.sign.SignatureInterceptor;

import tech.fenmeria.network.IKNetworkManager;

public class InkeNetworkPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine; onDetachedFromEngine dereferences it, so attach must run first.
     */
    public MethodChannel channel;
    /**
     * Null when the binding's context is not an Application; in that case findApplication falls
     * back to reflection.
     */
    public Application application;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_network");
        channel.setMethodCallHandler(this);
        Context context = flutterPluginBinding.getApplicationContext();
        if (context instanceof Application) {
            application = (Application) context;
        } else {
            application = null;
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
        // Method names are matched exactly. get2 and inkeGet share one handler, as do post2 and
        // inkePost, and any other name gets notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            // May pass null to initialize when neither the stored context nor the reflective
            // lookup yields an Application; replies true once initialize returns.
            Application application = findApplication();
            IKNetworkManager.getInstance().initialize(application);
            result.success(true);
        } else if (call.method.equals("get")) {
            handleGet(call, result);
        } else if (call.method.equals("post")) {
            handlePost(call, result);
        } else if (call.method.equals("get2") || call.method.equals("inkeGet")) {
            handleInkeGet(call, result);
        } else if (call.method.equals("post2") || call.method.equals("inkePost")) {
            handleInkePost(call, result);
        } else if (call.method.equals("enableRequestObfuscation")) {
            setRequestObfuscation(call, result);
        } else if (call.method.equals("addBizObfuscationHosts")) {
            addObfuscationHosts(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Device parameters and client parameters go to buildUrl as two separate maps, so a key
     * present in both is sent twice: device cv=1 and client cv=2 give ...cv=1&cv=2.
     */
    @SuppressWarnings("unchecked")
    public final void handleGet(@NonNull MethodCall call, @NonNull final Result result) {
        String url = (String) call.argument("url");
        // Device info is reduced to its entries with non-null values before it is appended.
        Map<String, Object> queryParams = filterStrings(AtomManager.getInstance().getDeviceInfo().toMap());
        Map<String, Object> clientParams = (Map<String, Object>) call.argument("queryParams");
        Map<String, String> headerParams = (Map<String, String>) call.argument("headers");
        url = buildUrl(url, queryParams, clientParams);
        final String requestUrl = url;
        NetworkLogger.log("request get: " + requestUrl);
        // A null url argument makes buildUrl return an empty string, so that case is also caught
        // here; HttpUrl.parse additionally rejects anything that is not an http or https URL.
        if (TextUtils.isEmpty(requestUrl) || HttpUrl.parse(requestUrl) == null) {
            PluginErrors.sendError(result, PluginErrors.invalidParam, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = requestUrl;
        // Only the plain get and post paths set reqType and needParse; the inke paths leave them
        // untouched and call getWithCode or postWithCode instead.
        config.reqType = IKNetworkManager.REQ_TYPE.GET;
        config.headers = headerParams;

        // 构造定制模型,防止解析
        config.needParse = false;
        TypedValue stubType = new TypedValue<BaseResponse>(BaseResponse.class);

        // A failure code becomes the Flutter error code as a string, e.g. 500 becomes "500"; on
        // success the data is passed through and may be null.
        IKNetworkManager.SimpleCallback<String> cb = new IKNetworkManager.SimpleCallback<String>() {
            @Override
            public void onSuccess(@Nullable String data) {
                NetworkLogger.log(String.format("get %s success ==> %s", requestUrl, data));
                // The Flutter Result is answered through MainThreadPoster.post, not directly on
                // the thread that runs this callback.
                MainThreadPoster.post(() -> result.success(data));
            }

            @Override
            public void onError(int code) {
                NetworkLogger.log(String.format("get %s ==> response failed, error code: %s", requestUrl, code));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed", null));
            }
        };
        IKNetworkManager.getInstance().getTyped(config, stubType, cb);
    }

    /**
     * Unlike handleGet, this merges device and client parameters into one map first, so a client
     * value replaces the device value for the same key: device cv=1 and client cv=2 give only
     * cv=2.
     */
    @SuppressWarnings("unchecked")
    public final void handleInkeGet(@NonNull MethodCall call, @NonNull final Result result) {
        String url = (String) call.argument("url");
        Map<String, Object> clientParams = (Map<String, Object>) call.argument("queryParams");
        Map<String, String> headerParams = (Map<String, String>) call.argument("headers");
        // The Dart side must send an int here, because any other type fails this cast.
        Integer parseType = (Integer) call.argument("parseType");
        // A missing parseType counts as 0; only 2 selects the byte-array response, and every other
        // value selects the text response.
        if (parseType == null) {
            parseType = 0;
        }
        Map<String, Object> queryParams = filterStrings(AtomManager.getInstance().getDeviceInfo().toMap());
        Map<String, Object> realQueryParams = new HashMap<>(queryParams);
        if (clientParams != null) {
            realQueryParams.putAll(clientParams);
        }
        url = buildUrl(url, realQueryParams);
        final String requestUrl = url;
        NetworkLogger.log("request get: " + requestUrl);
        if (TextUtils.isEmpty(requestUrl) || HttpUrl.parse(requestUrl) == null) {
            PluginErrors.sendError(result, PluginErrors.invalidParam, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = requestUrl;
        config.headers = headerParams;

        int finalParseType = parseType;
        if (finalParseType == 2) {
            getBytes(result, requestUrl, config);
        } else {
            getText(result, requestUrl, config);
        }
    }

    /**
     * Uses the same two-map append as handleGet, so a duplicate key is sent twice. A missing body
     * becomes an empty map, and a present one is copied into a new map before it is stored in
     * reqBody.
     */
    @SuppressWarnings("unchecked")
    public final void handlePost(@NonNull MethodCall call, @NonNull final Result result) {
        String url = (String) call.argument("url");
        Map<String, Object> queryParams = filterStrings(AtomManager.getInstance().getDeviceInfo().toMap());
        Map<String, Object> clientParams = (Map<String, Object>) call.argument("queryParams");
        Map<String, String> headerParams = (Map<String, String>) call.argument("headers");
        Map<String, String> bodyParams = (Map<String, String>) call.argument("body");
        url = buildUrl(url, queryParams, clientParams);
        final String requestUrl = url;
        NetworkLogger.log("request post: " + requestUrl);
        if (TextUtils.isEmpty(requestUrl) || HttpUrl.parse(requestUrl) == null) {
            PluginErrors.sendError(result, PluginErrors.invalidParam, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = requestUrl;
        config.reqType = IKNetworkManager.REQ_TYPE.POST;
        config.headers = headerParams;
        config.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        config.needParse = false;
        HashMap<String, Object> parameters = (bodyParams == null) ? new HashMap<>() : new HashMap<>(bodyParams);
        config.reqBody = parameters;

        //构造定制模型,防止解析
        TypedValue stubType = new TypedValue<BaseResponse>(BaseResponse.class);

        IKNetworkManager.SimpleCallback<String> cb = new IKNetworkManager.SimpleCallback<String>() {
            @Override
            public void onSuccess(@Nullable String data) {
                NetworkLogger.log(String.format("post %s success ==> %s", requestUrl, data));
                MainThreadPoster.post(() -> result.success(data));
            }

            @Override
            public void onError(int code) {
                NetworkLogger.log(String.format("post %s ==> response failed, error code: %s", requestUrl, code));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed", null));
            }
        };

        IKNetworkManager.getInstance().postTyped(config, stubType, cb);
    }

    /**
     * Post counterpart of handleInkeGet: it merges the query parameters, copies the body into
     * reqBody, and lets parseType 2 choose postBytes.
     */
    @SuppressWarnings("unchecked")
    public final void handleInkePost(@NonNull MethodCall call, @NonNull final Result result) {
        String url = (String) call.argument("url");
        Map<String, Object> clientParams = (Map<String, Object>) call.argument("queryParams");
        Map<String, String> headerParams = (Map<String, String>) call.argument("headers");
        Map<String, String> bodyParams = (Map<String, String>) call.argument("body");
        Integer parseType = (Integer) call.argument("parseType");
        if (parseType == null) {
            parseType = 0;
        }
        Map<String, Object> queryParams = filterStrings(AtomManager.getInstance().getDeviceInfo().toMap());
        Map<String, Object> realQueryParams = new HashMap<>(queryParams);
        if (clientParams != null) {
            realQueryParams.putAll(clientParams);
        }
        url = buildUrl(url, realQueryParams);
        final String requestUrl = url;
        NetworkLogger.log("request post: " + requestUrl);
        if (TextUtils.isEmpty(requestUrl) || HttpUrl.parse(requestUrl) == null) {
            PluginErrors.sendError(result, PluginErrors.invalidParam, "url异常");
            return;
        }
        RequestConfig config = new RequestConfig();
        config.reqUrl = requestUrl;
        config.headers = headerParams;
        config.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        HashMap<String, Object> parameters = (bodyParams == null) ? new HashMap<>() : new HashMap<>(bodyParams);
        config.reqBody = parameters;

        int finalParseType = parseType;
        if (finalParseType == 2) {
            postBytes(result, requestUrl, config);
        } else {
            postText(result, requestUrl, config);
        }
    }

    /**
     * On success the reply is a map with the keys headers, body and code. On failure the message
     * is prefixed with "request failed: ", and the details are the throwable's string form, which
     * is "null" when no throwable was given.
     */
    public final void getBytes(@NonNull final Result result, String url, RequestConfig config) {
        IKNetworkManager.getInstance().getWithCode(config, new ResponseCallbackWithCode<byte[]>() {
            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                NetworkLogger.log(String.format("get %s ==> response failed, code: %s, msg = %s, throwable = %s", url,
                        code, message, throwable));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed: " + message, "" + throwable));
            }

            @Override
            public void onSuccess(String traceId, int code, Headers headers, byte[] body) {
                Map<String, String> headersMap = headersToMap(headers);
                NetworkLogger.log(String.format("get %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse type = byte[]", url, traceId, code, headersMap));
                HashMap<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", body);
                map.put("code", code);
                MainThreadPoster.post(() -> result.success(map));
            }
        });
    }

    /**
     * Same reply shape as getBytes, with the response text as the body.
     */
    public final void getText(@NonNull final Result result, String url, RequestConfig config) {
        IKNetworkManager.getInstance().getWithCode(config, new ResponseCallbackWithCode<String>() {
            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                NetworkLogger.log(String.format("get %s ==> response failed, code: %s, msg = %s, throwable = %s", url,
                        code, message, throwable));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed: " + message, "" + throwable));
            }

            @Override
            public void onSuccess(String traceId, int code, Headers headers, String text) {
                Map<String, String> headersMap = headersToMap(headers);
                NetworkLogger.log(String.format("get %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse=%s", url, traceId, code, headersMap, text));
                HashMap<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", text);
                map.put("code", code);
                MainThreadPoster.post(() -> result.success(map));
            }
        });
    }

    /**
     * Same reply shape as getBytes, but the request goes through postWithCode.
     */
    public final void postBytes(@NonNull final Result result, String url, RequestConfig config) {
        IKNetworkManager.getInstance().postWithCode(config, new ResponseCallbackWithCode<byte[]>() {
            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                NetworkLogger.log(String.format("post %s ==> response failed, code: %s, msg = %s, throwable = %s", url,
                        code, message, throwable));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed: " + message, "" + throwable));
            }

            @Override
            public void onSuccess(String traceId, int code, Headers headers, byte[] body) {
                Map<String, String> headersMap = headersToMap(headers);
                NetworkLogger.log(String.format("post %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse type=byte[]", url, traceId, code, headersMap));
                HashMap<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", body);
                map.put("code", code);
                MainThreadPoster.post(() -> result.success(map));
            }
        });
    }

    /**
     * Text variant of postBytes with the same reply shape.
     */
    public final void postText(@NonNull final Result result, String url, RequestConfig config) {
        IKNetworkManager.getInstance().postWithCode(config, new ResponseCallbackWithCode<String>() {
            @Override
            public void onFailure(int code, String message, Throwable throwable) {
                NetworkLogger.log(String.format("post %s ==> response failed, code: %s, msg = %s, throwable = %s", url,
                        code, message, throwable));
                MainThreadPoster.post(() -> result.error(String.valueOf(code), "request failed: " + message, "" + throwable));
            }

            @Override
            public void onSuccess(String traceId, int code, Headers headers, String text) {
                Map<String, String> headersMap = headersToMap(headers);
                NetworkLogger.log(String.format("post %s success ==> traceId=%s\tcode=%s\theaders = %s\tresponse=%s", url, traceId, code, headersMap, text));
                HashMap<String, Object> map = new HashMap<>();
                map.put("headers", headersMap);
                map.put("body", text);
                map.put("code", code);
                MainThreadPoster.post(() -> result.success(map));
            }
        });
    }

    /**
     * names() yields each distinct field name once, and Headers.get returns the last value for it,
     * so a repeated header such as two Set-Cookie lines keeps only the last one.
     */
    public final Map<String, String> headersToMap(@NonNull Headers headers) {
        Map<String, String> map = new HashMap<>();
        for (String name : headers.names()) {
            if (name == null) {
                continue;
            }
            map.put(name, headers.get(name));
        }
        return map;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * Copies the entries with non-null values into a map with Object values so it can be passed to
     * buildUrl; a null input yields an empty map.
     */
    public final Map<String, Object> filterStrings(Map<String, String> params) {
        Map<String, Object> result = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null && entry.getValue() instanceof String) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Prefers the Application captured at attach, and otherwise calls
     * android.app.ActivityThread.currentApplication by reflection. Any reflective failure is
     * printed and null is returned.
     */
    public final Application findApplication() {
        if (application != null) {
            return application;
        }

        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

            Method method = activityThreadClass.getMethod("currentApplication");

            // Passing null as the receiver invokes the static method.
            Application app = (Application) method.invoke(null, (Object[]) null);
            if (app != null) {
                return app;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only a Boolean argument changes SignatureInterceptor's global switch; any other argument is
     * ignored, and the call still replies true.
     */
    public final void setRequestObfuscation(@NonNull MethodCall call, @NonNull final Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof Boolean) {
            SignatureInterceptor.setGlobalEnabled((Boolean) arguments);
        }
        result.success(true);
    }

    /**
     * Accepts a list argument and registers each non-empty string element with
     * SignatureInterceptor. Other elements and non-list arguments are skipped, and the reply is
     * true in either case.
     */
    public final void addObfuscationHosts(@NonNull MethodCall call, @NonNull final Result result) {
        Object arguments = call.arguments;
        if (arguments instanceof List) {
            List<?> hosts = (List) arguments;
            for (Object host : hosts) {
                if (host instanceof String) {
                    String hostStr = (String) host;
                    if (!TextUtils.isEmpty(hostStr)) {
                        SignatureInterceptor.addTrustedHost(hostStr);
                    }
                }
            }
        }
        result.success(true);
    }

    @SafeVarargs
    public final String buildUrl(String url, Map<String, Object>... maps) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Uri parse = Uri.parse(url);
        // Uri.getQueryParameterNames throws for an opaque URI such as mailto:x, and that exception
        // propagates out of this method.
        Set<String> queryParameterNames = parse.getQueryParameterNames();
        if (queryParameterNames.size() != 0) {
            sb.append(url);
        } else {
            // When there is no query, a trailing ? is ensured so the first parameter can follow it
            // directly; if no parameters follow, the result ends in ?.
            if(url.charAt(url.length()-1) != '?') {
                sb.append(url + "?");
            } else {
                sb.append(url);
            }

        }

        // The varargs array is null only when the caller passes an explicit null, and null maps
        // inside it are skipped.
        if (maps != null) {
            for (Map<String, Object> map : maps) {
                if (map != null && map.size() > 0) {
                    // Entries with null values are skipped, so no key= pair is written for them;
                    // the order follows the map's iteration, which is unspecified for a HashMap.
                    Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        if (entry.getValue() == null) {
                            continue;
                        }
                        try {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            // An & is inserted unless the buffer still ends in ?, so the first
                            // parameter after a bare ? gets no separator.
                            if (sb.lastIndexOf("?") != sb.length() - 1) {
                                sb.append("&");
                            }
                            // Only the value is URL-encoded as UTF-8, with spaces becoming +; the
                            // key is appended as given.
                            sb.append(key + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
}
