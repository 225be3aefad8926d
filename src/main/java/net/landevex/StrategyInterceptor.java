/*
 * OkHttp interceptor that asks ProtocolRouter for a decision on each call. When h3 is chosen, it
 * hands the chain to the RequestInterceptor registered for that protocol tag. With no decision or
 * no matching handler, the request proceeds unchanged.
 */
package net.landevex;

import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import app.network.RequestInterceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class StrategyInterceptor implements Interceptor {
    /**
     * Built lazily on the first lookup from ServiceLoader and keyed by getTag(). When two
     * interceptors share a tag, the later one replaces the earlier.
     */
    public Map<String, RequestInterceptor> handlers;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request oriRequest = chain.request();
        ProtocolDecision decision = ProtocolRouter.getInstance().route(chain.call());
        if (decision != null && decision.useH3) {
            // 使用 H3
            RequestInterceptor handler = getHandler(decision.protocol);
            if (handler != null) {
                return handler.intercept(chain, decision);
            } else {
                return chain.proceed(oriRequest);
            }
        } else {
            return chain.proceed(oriRequest);
        }
    }

    public final RequestInterceptor getHandler(String protocol) {
        // Fast path without the lock once the map exists. The re-check inside the lock keeps two
        // threads from both loading handlers.
        if (handlers != null) return handlers.get(protocol);

        synchronized (this) {
            if (handlers != null) return handlers.get(protocol);

            ServiceLoader<RequestInterceptor> sl = ServiceLoader.load(RequestInterceptor.class);
            Map<String, RequestInterceptor> localInterceptors = new ConcurrentHashMap<>();
            if (sl != null) {
                for (RequestInterceptor interceptor : sl) {
                    if (interceptor != null) {
                        // ConcurrentHashMap rejects null keys, so an interceptor whose tag is null
                        // throws NullPointerException here.
                        localInterceptors.put(interceptor.getTag(), interceptor);
                    }
                }
            }
            // The field is assigned only after the local map is filled.
            handlers = localInterceptors;

            return handlers.get(protocol);
        }
    }
}
