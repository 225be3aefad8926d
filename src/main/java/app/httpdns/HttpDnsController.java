/*
 * Connects remote configuration to HTTP DNS. init stores the OkHttp client and, only while
 * TimeConfigManager is uninitialized, registers a result callback and starts that manager. Each
 * successful result is converted to HttpDnsConfig, applied first to the switch and IPv6 settings,
 * then handed to HttpDnsManager for probing if the switch is on. HttpDnsResolver and DnsStrategy
 * listeners read enabled and httpdnsSwitch, and both must be true for HTTP DNS answers to be used.
 */
package app.httpdns;

import android.app.Application;

import app.timeconfig.TimeConfigManager;

import config.TimeConfig;

import okhttp3.OkHttpClient;

import timeconfig.ResultCallback;

public class HttpDnsController {
    public final ResultCallback callback;
    public volatile boolean enabled = true;
    // httpdns switch，默认开启
    public volatile boolean httpdnsSwitch = true;

    public OkHttpClient client;

    public HttpDnsController() {
        this.callback = createCallback();
    }

    /**
     * The client is stored on every call, but the supplier is read and the callback added only
     * while TimeConfigManager is uninitialized; adding the callback before init puts it in place
     * before the manager starts.
     */
    public void init(Application application,
                     OkHttpClient client,
                     StringSupplier supplier) {
        this.client = client;
        // 初始化远端配置管理器
        if (!TimeConfigManager.getInstance().isInitialized()) {
            // 1. 注册事件监听器
            TimeConfigManager.getInstance().addListener(callback);
            // 2. 初始化
            TimeConfigManager.getInstance().init(application, supplier.get());
            // 3. 打开配置更新
            TimeConfigManager.getInstance().setRefreshEnabled("DnsConfigHelper", true);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        TimeConfigManager.getInstance().setRefreshEnabled("DnsConfigHelper", enabled);
    }

    public final void startDns(HttpDnsConfig config) {
        if (config == null) {
            return;
        }

        if (httpdnsSwitch) {
            HttpDnsManager.getInstance().applyConfig(config);
        }
    }

    /**
     * A leeway string that fails to parse is logged and the previous value kept; for example "30"
     * sets 30 ms and "0.3" lets IPv6 be 30 percent slower.
     */
    public final void updateConfig(HttpDnsConfig config) {
        // 1.1 通过远端配置控制HttpDns后台开关
        httpdnsSwitch = config.httpdns_switch;

        // 1.1 配置HttpDns的IPv6策略
        HttpDnsResolver.setIpv6First(config.httpdns_ipv6_first);

        // 1.2 配置IPv6 ipv6Leeway
        try {
            IpSelector.setIpv6Leeway(Long.parseLong(config.httpdns_ipv6_leeway));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // 1.3 配置IPv6 ipv6LeewayPercent
        try {
            IpSelector.setIpv6LeewayPercent(Double.parseDouble(config.httpdns_ipv6_leeway_percent));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public static final HttpDnsController instance = new HttpDnsController();

    public static HttpDnsController getInstance() {
        return instance;
    }

    public boolean isHttpDnsSwitch() {
        return httpdnsSwitch;
    }

    public final ResultCallback createCallback() {
        return new ResultCallback() {
            @Override
            public void onSuccess(TimeConfig config) {
                // Results with a nonzero dm_error are ignored; updateConfig runs first so startDns
                // checks the httpdnsSwitch from this same config.
                if (config.dm_error == 0) {
                    HttpDnsConfig httpDnsConfig = HttpDnsConfig.fromTimeConfig(config);
                    // 更新配置开关参数
                    updateConfig(httpDnsConfig);
                    startDns(httpDnsConfig);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg, Throwable throwable) {

            }
        };
    }

    public OkHttpClient getClient() {
        return client;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
