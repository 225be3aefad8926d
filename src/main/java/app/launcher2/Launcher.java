/*
 * Runs app startup in two phases, each guarded by a one-shot flag. initBeforeAppCreated stores the
 * context and starts the environment, monitor, SDK, report, bootstrap and network modules in a
 * fixed order. initAfterAppCreated then switches on network signing, the SDK and report logging,
 * and sets up notification channels; it needs the context saved by the first phase. setAuthStatus
 * later flips those same three switches together.
 */
package app.launcher2;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import app.bootstrap.AppBootstrap;
import app.comm.RequestBuilder;
import app.environment.facade.EnvironmentFacade;
import app.init.SdkStarter;
import app.log2.IKLog;
import app.network2.NetworkClientFactory;
import app.report.ReportBootstrap;

import startup.StartupStage;

import notification.NotificationChannelSetup;

import solmevan.SolmeVanMonitor;

public class Launcher {
    public static final Launcher instance = new Launcher();

    /**
     * Set by the first call to initBeforeAppCreated and never reset, so every later call returns
     * at once, even one that passes a different context.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public Context context;

    public static Launcher getInstance() {
        return instance;
    }

    public void initBeforeAppCreated(Context context) {
        // compareAndSet lets exactly one caller through, even when threads race, without taking a
        // lock.
        if (!initialized.compareAndSet(false, true)) return;
        if (this.context != null) return;
        this.context = context;

        StartupStage.beforeAppCreated(context);
        // 启动 env 模块
        EnvironmentFacade.init(context);
        SolmeVanMonitor.getInstance().init(context);

        SdkStarter.start(context);

        ReportBootstrap.init(context);

        AppBootstrap.start(context);

        NetworkClientFactory.install(context);
    }

    public void initAfterAppCreated(RequestBuilder builder) {
        // The flag is set before the context check, so a call that throws here still counts as the
        // start. Later calls return silently and do not retry.
        if (!started.compareAndSet(false, true)) return;
        // The field is read once into a local, so the null check and the channel setup below both
        // use the same value.
        Context ctx = context;
        if (ctx == null)
            throw new IllegalStateException("You must call this method after initBeforeAppCreated method called !!");

        StartupStage.afterAppCreated();

        NetworkClientFactory.enableSigning();
        SdkStarter.enable();
        ReportBootstrap.enableLogging();

        NotificationChannelSetup.setupChannels(ctx, builder);
    }

    /**
     * Passes one flag to the three switches that initAfterAppCreated turns on. It has no init
     * guard of its own.
     */
    public void setAuthStatus(boolean authStatus) {
        IKLog.debug("LuBanLauncher", "setAuthStatus: " + authStatus);
        NetworkClientFactory.setSigningEnabled(authStatus);
        SdkStarter.setEnabled(authStatus);
        ReportBootstrap.setLogging(authStatus);
    }
}
