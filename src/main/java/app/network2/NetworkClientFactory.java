/*
 * Configures the shared OkHttp client held by IKNetworkManager with request signing, metrics, TLS
 * settings and SolmeVanClient wrapping. install is the entry point: it switches SolmeVanClient
 * off, then either builds a new client with createClient or adapts the existing one with
 * wrapClient, and stores the result back. Signing can be switched on afterwards through
 * enableSigning or setSigningEnabled.
 */
package app.network2;

import android.app.Application;
import android.content.Context;

import app.sign.SignatureInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ixredor.MetricsEventListener;

import network.SslSettings;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import tech.fenmeria.iknetworksigner.IKSecureSignInterceptor;
import tech.fenmeria.network.IKNetworkManager;

import app.httpdns.HttpDnsResolver;

import app.serviceinfo.ServiceInfoManager;

import solmevan.SolmeVanClient;

public class NetworkClientFactory {

    /**
     * 启用 SolmeVanClient
     */
    public static void enableSigning() {
        setSigningEnabled(true);
    }


    /**
     * The context is cast to Application for SolmeVanClient, so it must be the application
     * context.
     */
    public static OkHttpClient createClient(Context context) {
        File cacheDirectory = context.getCacheDir();
        // Falls back to the files directory when no cache directory is available.
        if (cacheDirectory == null) {
            cacheDirectory = context.getFilesDir();
        }

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // The HTTP cache is capped at 10 * 1024 * 1024 = 10485760 bytes; connecting waits up to 15
        // seconds, reads and writes up to 20.
        okHttpClientBuilder
                .addInterceptor(new IKSecureSignInterceptor(context))
                .addInterceptor(new SignatureInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(cacheDirectory.getAbsoluteFile(), 10 * 1024 * 1024))
                .sslSocketFactory(SslSettings.sslContext.getSocketFactory(), SslSettings.trustManager)
                .eventListenerFactory(MetricsEventListener.factory)
                .hostnameVerifier(SslSettings.hostnameVerifier);

        return SolmeVanClient.build((Application) context, okHttpClientBuilder, NetworkClientFactory::getRefreshConfig);
    }

    public static void install(Context context) {
        // Disabled before the client is built or wrapped, so SolmeVanClient stays off until
        // setSigningEnabled(true) is called.
        SolmeVanClient.setEnable(false);

        OkHttpClient client = IKNetworkManager.getInstance().getOkHttpClient();
        client = client == null ? createClient(context) : wrapClient(client, context);
        IKNetworkManager.getInstance().setOkHttpClient(client);
    }


    /**
     * Adds the secure-sign interceptor and metrics listener only when missing, so wrapping an
     * already wrapped client adds no duplicates, then moves SignatureInterceptor to the end of the
     * interceptor chain.
     */
    public static OkHttpClient wrapClient(OkHttpClient client, Context context) {

        boolean hasSecureSign = false;

        List<Interceptor> interceptors = client.interceptors();
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                if (interceptor instanceof IKSecureSignInterceptor) {
                    hasSecureSign = true;
                    break;
                }
            }
        }

        EventListener.Factory eventListenerFactory = client.eventListenerFactory();
        // Compared by equals against the shared factory, so a different listener factory is
        // replaced rather than combined.
        boolean hasEventListener = MetricsEventListener.factory.equals(eventListenerFactory);

        Dns dns = client.dns();
        boolean isHttpDns = dns instanceof HttpDnsResolver;

        OkHttpClient.Builder clientBuilder = client.newBuilder();


        if (!hasSecureSign) {
            clientBuilder.addInterceptor(new IKSecureSignInterceptor(context));
        }

        if (!hasEventListener) {
            clientBuilder.eventListenerFactory(MetricsEventListener.factory);
        }

        // 移除已有的 SignatureInterceptor，再将其加到拦截器列表末尾
        List<Interceptor> sourceInterceptors = clientBuilder.interceptors();
        // Snapshot the builder's own interceptor list before clearing it, then re-add in order,
        // skipping nulls and old SignatureInterceptor instances. Example: [A,
        // SignatureInterceptor, B] plus a newly added secure-sign S becomes [A, B, S, new
        // SignatureInterceptor].
        List<Interceptor> interceptorsRecord = new ArrayList<>(sourceInterceptors);
        sourceInterceptors.clear();
        for (Interceptor interceptor : interceptorsRecord) {
            if (interceptor == null) {
                continue;
            }
            if (interceptor instanceof SignatureInterceptor) {
                continue;
            }

            clientBuilder.addInterceptor(interceptor);
        }
        clientBuilder.addInterceptor(new SignatureInterceptor());

        // A client already resolving through HttpDnsResolver is built as is; any other is wrapped
        // by SolmeVanClient with the fallback refresh config.
        if (isHttpDns) {
            return clientBuilder.build();
        } else {
            return SolmeVanClient.build((Application) context, clientBuilder, NetworkClientFactory::getRefreshConfigFallback);
        }
    }

    /**
     * 设置 SolmeVanClient 是否启用
     */
    public static void setSigningEnabled(boolean isOpenSign) {
        SolmeVanClient.setEnable(isOpenSign);

    }

    /**
     * 读取 CONNECT_CONFIG_REFRESH 配置
     */
    public static String getRefreshConfig() {
        // Both refresh-config suppliers read the same CONNECT_CONFIG_REFRESH value from
        // ServiceInfoManager.
        return ServiceInfoManager.getInstance().getValue("CONNECT_CONFIG_REFRESH");
    }

    public static String getRefreshConfigFallback() {
        return ServiceInfoManager.getInstance().getValue("CONNECT_CONFIG_REFRESH");
    }

}
