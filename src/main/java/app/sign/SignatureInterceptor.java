/*
 * OkHttp interceptor. When it is globally enabled and a request goes to a recognised host or route
 * and carries this device's id and app id, it rewrites the request through RequestEncoder, sends
 * it, and wraps the response through ResponseDecoder. All other requests pass through unchanged.
 * The flag, the encoder, the decoder and the trusted host set are static, so every instance shares
 * them.
 */
package app.sign;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.log2.IKLog;

/**
 * 全局签名拦截器
 * 负责匹配规则
 * 负责代理给编码器
 */
public final class SignatureInterceptor implements Interceptor {

    public final static String logTag = ServerConfig.keyTag;
    public final static String signKey = ServerConfig.signKey;

    /**
     * Starts disabled, so nothing is rewritten until setGlobalEnabled(true) is called.
     */
    public final static AtomicBoolean enabled = new AtomicBoolean(false);
    public final static RequestEncoder requestEncoder = new RequestEncoder();
    public final static ResponseDecoder responseDecoder = new ResponseDecoder();
    public final static CopyOnWriteArraySet<String> trustedHosts = new CopyOnWriteArraySet<>();

    public static void setGlobalEnabled(boolean enabled2) {
        boolean expect = !enabled2;
        // Compares and sets from the opposite value, so only a real change is logged and setting
        // the same value again does nothing.
        if (enabled.compareAndSet(expect, enabled2)) {
            IKLog.debug(logTag, "setGlobalEnable: " + enabled2);
        }
    }

    /**
     * The body is encrypted only when the method is not PUT (in any case), the request is signed,
     * the route is neither raw nor bypass, and the body has a known positive length. A length of
     * -1 or any exception gives false, and the body is then sent unencrypted.
     */
    public final boolean shouldEncryptBody(Chain chain) {
        try {
            Request request = chain.request();
            String method = request.method();
            RequestBody body = request.body();
            if ("put".equalsIgnoreCase(method)) {
                return false;
            }
            HttpUrl url = request.url();
            if (!UrlPredicates.isSignedRequest(url)) {
                return false;
            }
            boolean bypass = UrlPredicates.isBypassRoute(url);
            return !UrlPredicates.isRawRoute(url)
                    && !bypass
                    && (body != null && body.contentLength() > 0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The host must qualify as a known host, a raw or bypass route, or an exact entry in
     * trustedHosts, and the request must also be signed. Any exception gives false.
     */
    public final boolean shouldIntercept(Chain chain) {
        try {
            Request request = chain.request();
            HttpUrl url = request.url();
            final String domain = url.host();
            final boolean isKnownHost = UrlPredicates.isKnownHost(url);
            final boolean isRawRoute = UrlPredicates.isRawRoute(url);
            final boolean isBypassRoute = UrlPredicates.isBypassRoute(url);
            final boolean contains = trustedHosts.contains(domain);
            if (!isKnownHost && !isRawRoute && !isBypassRoute && !contains) {
                return false;
            }
            boolean checkSigned = UrlPredicates.isSignedRequest(url);
            return checkSigned;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (shouldProcess(chain)) {

            boolean encodeBody = shouldEncryptBody(chain);
            Request encodedRequest = encodeRequest(request, encodeBody);

            IKLog.debug(logTag, String.format("encodeUrl(bodyEncode=%s) %s ===>> %s",
                    encodeBody, request.url().toString(), encodedRequest.url().toString()));

            // Once the request has been encoded, every response goes through the decoder whatever
            // its status; the decoder skips only a missing body or one shorter than 4 bytes.
            Response response = chain.proceed(encodedRequest);
            response = decryptResponse(response);
            return response;
        } else {
            return chain.proceed(request);
        }
    }

    /**
     * Matched against url.host() by exact string equality, with no prefix or suffix matching.
     */
    public static void addTrustedHost(final String domain){
        trustedHosts.add(domain);
    }

    public final Response decryptResponse(Response response) throws IOException {
        return responseDecoder.decode(response);
    }

    public final boolean shouldProcess(Chain chain) {
        return enabled.get() && shouldIntercept(chain);
    }

    public final Request encodeRequest(Request request, boolean encodeBody) {
        return requestEncoder.encode(request, encodeBody);
    }
}
