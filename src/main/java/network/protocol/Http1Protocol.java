/*
 * OkHttp request interceptor that registers under the tag "h1" and passes each request unchanged
 * down the chain, ignoring the ProtocolDecision. AutoService registers it as a RequestInterceptor
 * service provider.
 */
package network.protocol;

import app.network.RequestInterceptor;
import com.google.auto.service.AutoService;

import net.landevex.ProtocolDecision;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * HTTP 1.x 协议拦截器
 * 直接传递请求，不做任何处理
 */
@AutoService(RequestInterceptor.class)
public class Http1Protocol implements RequestInterceptor {
    @Override
    public String getTag() {
        return "h1";
    }

    @Override
    public Response intercept(Interceptor.Chain chain, ProtocolDecision decision) throws IOException {
        // No header or protocol changes are made, so the chain's normal result comes back as it
        // is.
        return chain.proceed(chain.request());
    }
}
