/*
 * Fetches a ServiceInfoModel over HTTP on a pooled background thread. It first tries the URL that
 * ServiceInfoManager returns for the "SERVICE_INFO_V2" key, then the base URL given at
 * construction. Each request is a GET whose query holds the device-info map plus md5 and use_type,
 * and the response body is parsed with ServiceInfoModel.fromJson. Any request failure becomes a
 * null model instead of an exception. The outcome reaches FetchCallback once per fetch: onSuccess
 * says whether the returned md5 differs from the requested one, and onFailure reports that no URL
 * gave a usable model or that no executor exists.
 */
package app.serviceinfo;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.atom.AtomManager;
import app.serviceinfo2.ServiceInfoModel;
import tech.fenmeria.network.IKNetworkManager;
import thread.pool.ExecutorRegistry;
import thread.pool.ObservableThreadPoolExecutor;

public class ServiceInfoFetcher {

    /**
     * Second-choice URL, requested only when the stored URL gives no usable model and is not equal
     * to this one.
     */
    public final String baseUrl;

    public ServiceInfoFetcher(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static ServiceInfoFetcher of(String host) {
        // The host is turned into a full info URL by ServiceInfoUrls.buildInfoUrl before it is
        // stored as baseUrl.
        return new ServiceInfoFetcher(ServiceInfoUrls.buildInfoUrl(host));
    }

    public interface FetchCallback {
        /**
         * @param serviceInfo    从服务端获取到的ServiceInfo
         * @param isRedirectData 返回数据的md5与请求的md5一致时为false，否则为true
         */
        void onSuccess(ServiceInfoModel serviceInfo, boolean isRedirectData);

        void onFailure(String msg);
    }

    /**
     * When no executor is registered, onFailure runs at once on the caller's thread; otherwise
     * every callback runs later on the pool thread.
     */
    public void fetchAsync(final String md5, final FetchCallback callback) {

        ObservableThreadPoolExecutor executor = ExecutorRegistry.executor.get();
        if (executor == null) {
            callback.onFailure("Can't get thread pool");
            return;
        }
        executor.submit(() -> fetchWithFallback(md5, callback));
    }

    /**
     * Each return path calls the callback exactly once. The md5 match is tested before validity,
     * so a matching md5 gives isRedirectData false even when isValid would reject the model.
     */
    private void fetchWithFallback(String md5, FetchCallback callback) {

        String cachedUrl = getCachedInfoJson();
        String targetUrl = getBaseUrl();

        // The value returned by getCachedInfoJson is used here as a request URL.
        ServiceInfoModel serviceInfo = requestServiceInfo(cachedUrl, md5);

        // 如果从serviceInfo中获取的md5和原始的md5一致，则直接返回
        if (serviceInfo != null && serviceInfo.data != null && TextUtils.equals(md5, serviceInfo.data.md5)) {
            callback.onSuccess(serviceInfo, false);
            return;
        }

        // md5不一致但数据有效，也返回
        if (ServiceInfoModel.isValid(serviceInfo)) {
            callback.onSuccess(serviceInfo, true);
            return;
        }

        // 如果url相等，不再继续请求
        if (cachedUrl.equals(targetUrl)) {
            callback.onFailure("fetch failed, no valid data.");
            return;
        }

        serviceInfo = requestServiceInfo(targetUrl, md5);

        // 如果从serviceInfo中获取的md5和原始的md5一致，则直接返回
        if (serviceInfo != null && serviceInfo.data != null && TextUtils.equals(md5, serviceInfo.data.md5)) {
            callback.onSuccess(serviceInfo, false);
            return;
        }

        if (ServiceInfoModel.isValid(serviceInfo)) {
            callback.onSuccess(serviceInfo, true);
            return;
        }

        callback.onFailure("fetch failed, no valid data.");
    }

    @Nullable
    public final ServiceInfoModel requestServiceInfo(String baseUrl, String caseMd5) {

        OkHttpClient client = IKNetworkManager.getInstance().getOkHttpClient();
        if (client == null) {
            Assertions.logViolation("ServiceInfoFetcher", "Got null client from ikbasenetwork, ikbasenetwork is initialized?");
            return null;
        }

        // Try-with-resources closes the Response, and with it the body, on every path.
        try (Response response = client.newCall(buildRequest(baseUrl, caseMd5)).execute()) {

            if (!response.isSuccessful()) {
                Assertions.warnIf(!response.isSuccessful(), "fetch service info from server failed: " +
                        " network request failed.");
                return null;
            }

            ResponseBody body = response.body();
            if (body == null) {
                Assertions.warnIf(body == null, "fetch service info from server failed: " +
                        " no response body.");
                return null;
            }

            String content = body.string();

            return ServiceInfoModel.fromJson(content);

        } catch (Exception e) {

            Assertions.warnIf(true, "fetch service info from server failed: " +
                    " " + e.getClass().getSimpleName() + " -> " + e.getCause());
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public final Request buildRequest(String baseUrl, String caseMd5) throws Exception {

        return new Request.Builder().get().url(buildUrl(baseUrl, caseMd5)).build();
    }

    /**
     * md5 and use_type are put into the device-info map, so they replace any entries with the same
     * names. A null caseMd5 leads to the md5 parameter being skipped. Values are URL-encoded here
     * and then added as already encoded, so "a b&c" is sent as "a+b%26c". Keys are added exactly
     * as they are.
     */
    public final HttpUrl buildUrl(String baseUrl, String caseMd5) throws Exception {

        // build request query map
        Map<String, String> query = AtomManager.getInstance().getDeviceInfo().toMap();

        query.put("md5", caseMd5);
        query.put("use_type", "3");

        // HttpUrl.parse returns null for malformed or non-http(s) input; throwing lets
        // requestServiceInfo turn this into a null result.
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        if (httpUrl == null) {
            throw new Exception("can't parse url: " + baseUrl);
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();

        for (String key : query.keySet()) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = query.get(key);
            if (value == null) {
                continue;
            }
            builder.addEncodedQueryParameter(key, URLEncoder.encode(value, "UTF-8"));
        }

        return builder.build();
    }

    /**
     * Returns the URL that the manager's config holds under the fixed key, or "" when the manager
     * has no config.
     */
    public final String getCachedInfoJson() {

        return ServiceInfoManager.getInstance().getValue("SERVICE_INFO_V2");
    }

    public final String getBaseUrl() {

        return baseUrl;
    }
}
