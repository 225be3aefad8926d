package app.host;

import app.env.PackageInfoUtils;
import app.environment.IKEnvironmentManager;
import app.httpdns.HttpDnsManager;
import app.init.SdkStarter;
import app.launcher2.Launcher;
import app.serviceinfo.ServiceInfoManager;
import app.timeconfig.TimeConfigManager;

import service.refresh.RefreshStrategy;

import tech.fenmeria.network.IKNetworkManager;

/**
 * The process-wide singletons of the environment, ServiceInfo and TimeConfig as a new process has
 * them, before their init. Robolectric keeps static state from test to test, so a test that starts
 * one of them again (as the app does once per process) clears it first, and clears it after, so
 * that no later test sees a poller aimed at a stopped backend. Likewise the HTTP layer's client and
 * the addresses HttpDNS chose. The start-up sequence runs once per process: a test that clears what
 * it set up lets the next test's app start run it again.
 */
public final class FreshStart {
    private FreshStart() {
    }

    public static void environment() {
        IKEnvironmentManager manager = IKEnvironmentManager.getInstance();
        // Drops the config, context and listeners, so the next init starts from nothing.
        manager._config = null;
        manager.appContext = null;
        manager.listeners.clear();
        // The install-history cache goes back to -1 and unsaved, as a new process has it.
        PackageInfoUtils.cachedInstallHistory = -1;
        PackageInfoUtils.historySaved = false;
    }

    public static void serviceInfo() {
        ServiceInfoManager manager = ServiceInfoManager.getInstance();
        if (manager.config != null) {
            // Cancelled before the reference is dropped, so its refresh stops rather than running
            // on unreachable.
            manager.config.cancel();
        }
        manager.config = null;
        manager.configName = null;
        manager.appContext = null;
        // The start's refresh switch, which the channel's init hands on too.
        RefreshStrategy.ControllableRefreshStrategy strategy = SdkStarter.config;
        // Stopped before its fields are reset, so no scheduled refresh runs with the old interval.
        strategy.stop();
        strategy.enabled = false;
        strategy.provider2 = null;
        strategy.paused = false;
        strategy.startTime = 0;
        strategy.interval = 0;
        // ServiceInfo's reset also resets TimeConfig.
        timeConfig();
    }

    public static void timeConfig() {
        TimeConfigManager manager = TimeConfigManager.getInstance();
        if (manager.updater != null) {
            // The updater is disabled before it is dropped, for the same reason as the ServiceInfo
            // config.
            manager.updater.disable();
        }
        manager.updater = null;
        manager.config = null;
        manager.baseUrl = null;
        manager.listeners.clear();
        // The retry count a fresh manager starts with.
        manager.retryCount.set(30);
        // Cleared under the set's own monitor, so code locking it does not see it change partway.
        synchronized (manager.refreshEnabled) {
            manager.refreshEnabled.clear();
        }
    }

    public static void httpClient() {
        // The next network init builds a new client rather than reusing the one aimed at an
        // earlier backend.
        IKNetworkManager.getInstance().okHttpClient = null;
        HttpDnsManager.getInstance().getIpv4Cache().clear();
        HttpDnsManager.getInstance().getIpv6Cache().clear();
    }

    public static void launcher() {
        Launcher launcher = Launcher.getInstance();
        launcher.context = null;
        // Both flags go back to false, so the next app start runs the start-up sequence again.
        launcher.initialized.set(false);
        launcher.started.set(false);
    }
}
