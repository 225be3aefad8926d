/*
 * Builds and rearranges OkHttp clients. create makes a client with fixed timeouts, the SslSettings
 * socket factory and hostname verifier, a disk cache, and three interceptors added in a set order.
 * withInterceptors takes any client, keeps its other application interceptors in their order, and
 * appends the secure-sign, signature and strategy interceptors, reusing instances it finds or
 * creating new ones. OkHttp runs application interceptors in the order they were added, so these
 * three run after the others.
 */
package app.http.client;

import android.content.Context;
import android.os.Environment;

import app.sign.SignatureInterceptor;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.landevex.StrategyInterceptor;

import app.util2.AppContextHolder;
import network.SslSettings;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import tech.fenmeria.iknetworksigner.IKSecureSignInterceptor;

public class OkHttpClientFactory {

    public OkHttpClient create(Context context) {
        File baseDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = context.getExternalCacheDir();
        } else {
            baseDir = context.getCacheDir();
        }

        // Falls back to the files dir when the chosen cache dir is null, for example when external
        // storage is mounted but getExternalCacheDir returns null; the cache built on it is capped
        // at 10 * 1024 * 1024 = 10,485,760 bytes.
        File cacheDir = baseDir != null ? baseDir : context.getFilesDir();
        // 创建OkhttpClient对象
        OkHttpClient.Builder mBuilder = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .hostnameVerifier(SslSettings.hostnameVerifier)
            .sslSocketFactory(SslSettings.sslContext.getSocketFactory(), SslSettings.trustManager)
            .cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024));

        // 添加拦截器
        mBuilder.addInterceptor(new IKSecureSignInterceptor(context))
            .addInterceptor(new SignatureInterceptor())
            .addInterceptor(new StrategyInterceptor());

        // 创建okhttp
        OkHttpClient mOkHttpClient = mBuilder.build();
        return mOkHttpClient;
    }

    /**
     * Moves the secure-sign, signature and strategy interceptors behind all other interceptors,
     * creating any of them that are missing.
     *
     * @param okHttpClient the client to rebuild
     * @return the rebuilt client
     */
    public OkHttpClient withInterceptors(OkHttpClient okHttpClient) {
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        // Copies the current interceptors before clearing the builder's list, so that the loop
        // below can add them back in their original order.
        ArrayList<Interceptor> interceptors = new ArrayList<Interceptor>(builder.interceptors());
        builder.interceptors().clear();

        IKSecureSignInterceptor tmpDecryptInterceptor = null;
        SignatureInterceptor tmpSignInterceptor = null;
        StrategyInterceptor tmpStrategyInterceptor = null;
        // Null entries are dropped; if one of the three types appears more than once, only its
        // last instance is kept.
        for (Interceptor interceptor : interceptors) {
            if (interceptor == null) {
                continue;
            }
            if (interceptor instanceof IKSecureSignInterceptor) {
                tmpDecryptInterceptor = (IKSecureSignInterceptor) interceptor;
            } else if (interceptor instanceof SignatureInterceptor) {
                tmpSignInterceptor = (SignatureInterceptor) interceptor;
            } else if (interceptor instanceof StrategyInterceptor) {
                tmpStrategyInterceptor = (StrategyInterceptor) interceptor;
            } else {
                builder.addInterceptor(interceptor);
            }
        }

        IKSecureSignInterceptor decryptInterceptor = tmpDecryptInterceptor;
        // An existing secure-sign interceptor is reused; a new one needs the app context, and when
        // AppContextHolder has none the rebuilt client has no secure-sign interceptor.
        if (decryptInterceptor != null) {
            builder.addInterceptor(decryptInterceptor);
        } else {
            Context appContext = AppContextHolder.getContext();
            if (appContext != null) {
                decryptInterceptor = new IKSecureSignInterceptor(appContext);
                builder.addInterceptor(decryptInterceptor);
            }
        }

        // The signature and strategy interceptors are present afterwards in every case, added in
        // that order after the secure-sign one.
        SignatureInterceptor signInterceptor = tmpSignInterceptor;
        if (signInterceptor == null) {
            signInterceptor = new SignatureInterceptor();
        }
        builder.addInterceptor(signInterceptor);

        StrategyInterceptor strategyInterceptor = tmpStrategyInterceptor;
        if (strategyInterceptor == null) {
            strategyInterceptor = new StrategyInterceptor();
        }
        builder.addInterceptor(strategyInterceptor);

        return builder.build();
    }

}
