/*
 * Turns a bridge request into an OkHttp call: resolve picks the base URL, get or post builds the
 * request, and enqueue adds the headers and hands the request to the network manager's shared
 * client. Some failures are found before anything is sent: no URL, a URL that OkHttp rejects, or
 * an illegal header. These reach the same callback as onFailure with a null Call, so the caller
 * handles them like network errors.
 */
package com.quavatro.sup.mechanism.http;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import app.atom.AtomManager;
import app.serviceinfo.ServiceInfoManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tech.fenmeria.network.IKNetworkManager;

/**
 * The server calls that Dart makes through the bridge (ikHttpGet, ikHttpPost), on the app's OkHttp
 * client. The URL is the ServiceInfo value of {@code key} when there is one, else {@code url}; the
 * query carries the app's common parameters. GET puts {@code params} in the query, POST sends
 * them as a form. The callback gets OkHttp's answer as it comes (on OkHttp's thread).
 */
public final class FlutterHttp {
    private FlutterHttp() {
    }

    public static void get(String key, String url, Map<String, String> headers,
                           Map<String, String> params, Callback callback) {
        // resolve returns null only when both the ServiceInfo value and url are empty.
        String base = resolve(key, url);
        if (base == null) {
            fail(key, callback);
            return;
        }
        Request.Builder builder;
        try {
            builder = new Request.Builder()
                    .url(UrlUtils.buildGetUrl(base, params, commonParams()));
        } catch (IllegalArgumentException e) {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse, such
            // as one without an http or https scheme. The Call is null because none was created.
            callback.onFailure(null, new IOException(e.getMessage(), e));
            return;
        }
        enqueue(builder, headers, callback);
    }

    public static void post(String key, String url, Map<String, String> headers,
                            Map<String, String> params, Callback callback) {
        String base = resolve(key, url);
        if (base == null) {
            fail(key, callback);
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request.Builder builder;
        try {
            builder = new Request.Builder()
                    .url(UrlUtils.buildGetUrl(base, null, commonParams()))
                    .post(form.build());
        } catch (IllegalArgumentException e) {
            callback.onFailure(null, new IOException(e.getMessage(), e));
            return;
        }
        enqueue(builder, headers, callback);
    }

    private static String resolve(String key, String url) {
        String resolved = TextUtils.isEmpty(key) ? null : ServiceInfoManager.getInstance().getValue(key);
        if (TextUtils.isEmpty(resolved)) {
            resolved = url;
        }
        return TextUtils.isEmpty(resolved) ? null : resolved;
    }

    private static Map<String, String> commonParams() {
        return AtomManager.getInstance().getDeviceInfo().toMap();
    }

    private static void enqueue(Request.Builder builder, Map<String, String> headers, Callback callback) {
        Request request;
        // Header names and values are validated, so builder.header can throw
        // IllegalArgumentException; it is caught here so that the error reaches the callback
        // instead of the caller.
        try {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        builder.header(entry.getKey(), entry.getValue());
                    }
                }
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(null, new IOException(e.getMessage(), e));
            return;
        }
        IKNetworkManager manager = IKNetworkManager.getInstance();
        manager.ensureInitialized();
        OkHttpClient client = manager.getOkHttpClient();
        Call call = client.newCall(request);
        // enqueue returns at once, so get and post return before any response arrives.
        call.enqueue(callback);
    }

    private static void fail(String key, Callback callback) {
        // The key is part of the message, so logs show which ServiceInfo entry had no URL; a null
        // key prints as "null".
        callback.onFailure(null, new IOException("no URL for key " + key));
    }
}
