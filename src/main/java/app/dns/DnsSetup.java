/*
 * Builds the app's OkHttpClient with HttpDnsResolver as its DNS and MetricsEventListener's factory
 * for events. It then passes the finished client to HttpDnsController, sets the DNS strategy and
 * logs the setup. The other static methods forward to the controller, the cache manager and the
 * strategy singletons.
 */
package app.dns;

import android.app.Application;

import app.httpdns.DnsStrategy;
import app.httpdns.HttpDnsController;
import app.httpdns.HttpDnsManager;
import app.httpdns.HttpDnsResolver;
import app.httpdns.StringSupplier;
import app.log2.IKLog;
import net.ixredor.MetricsEventListener;

import okhttp3.OkHttpClient;

/**
 * HTTP 请求初始化
 */
public class DnsSetup {

    public static OkHttpClient createClient(final Application application, OkHttpClient.Builder builder, StringSupplier accessKeySupplier) {
        // 在是否允许使用的时候去查询是否有缓存的ip
        MetricsEventListener.setDnsOptimizer(DnsSetup::isHostAllowed);

        OkHttpClient client = builder.dns(new HttpDnsResolver())
                .eventListenerFactory(MetricsEventListener.factory).build();
        // init receives the already built client, so any builder change has to happen before
        // build() above.
        HttpDnsController.getInstance().init(application, client, accessKeySupplier);

        setStrategy(2);

        IKLog.debug("DnsOptimize", "init");

        return client;
    }


    public static boolean isHostAllowed(String host, String ip) {
        // True only if HttpDnsManager holds this exact ip cached for the host.
        return HttpDnsManager.getInstance().hasCachedIp(host, ip);
    }

    public static void setEnabled(boolean isEnabled) {
        HttpDnsController.getInstance().setEnabled(isEnabled);
    }

    public static void setStrategy(int strategy) {
        DnsStrategy.getInstance().setStrategy(strategy);
    }

}
