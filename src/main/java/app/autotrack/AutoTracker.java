/*
 * Process-wide singleton that reports app lifecycle events (start, end, heartbeat) through
 * IKTracker. init sets up a first-launch helper, a foreground/background monitor and a channel id,
 * and may report an app start right away. Then, on a background task, it resolves the user agent
 * and starts a one-minute heartbeat timer. The monitor callback reports app_end on background or
 * app_start on foreground, each followed by a heartbeat. All three reports pass channelId as the
 * session argument, with the "batch" label and the flag set to true.
 */
package app.autotrack;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import common.AbiUtils;
import common.CallbackRunnable;
import common.EnvChecker;
import common.Logger;
import common.TaskRunner;
import app.meta.ChannelProvider;
import app.atom.AtomManager;
import app.lifecycle2.ForegroundMonitor;
import app.listener.StatusListener;
import app.session.ClientInfo;
import app.session.SessionEnd;
import app.session.SessionStart;
import app.tracker.IKTracker;
import app.util5.ActivityHelper;

import tech.fenmeria.autotrack.utils.InstallStateHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AutoTracker {

    /**
     * Volatile so the value written at the end of init is seen by other threads; init checks it
     * under its lock, so repeat calls only log and return.
     */
    public volatile boolean initialized = false;
    public String sessionId = "";
    /**
     * firstStart is loaded from the persisted install state in init and cleared by the first
     * app_start; firstRun starts true in every process and drives the mod field.
     */
    public boolean firstStart = true;
    public boolean firstRun = true;

    public String userAgent = "";

    public String channelId = "";

    public Timer heartbeatTimer;

    public InstallStateHelper installStateHelper;

    public volatile Context appContext;

    public StatusListener behaviorMonitor;

    public AutoTracker() {

    }

    public static AutoTracker getInstance() {
        return AutoTracker.InstanceHolder.getInstance();
    }

    /**
     * Holder idiom: INSTANCE is created when the JVM initializes this nested class, which happens
     * at most once.
     */
    public static class InstanceHolder {

        public static final AutoTracker INSTANCE = new AutoTracker();

        public static AutoTracker getInstance() {
            return INSTANCE;
        }
    }

    /**
     * A null context is ignored without logging. isFirstLaunch is read before any report, so the
     * first app_start can carry first_start "1".
     */
    public synchronized void init(Context context) {
        if (null == context) {
            return;
        }
        //已经初始化了，可以返回，不进行后面的操作
        if (initialized) {
            Logger.notice("You have initialized ikautotrack!");
            return;
        }

        appContext = context.getApplicationContext();
        installStateHelper = new InstallStateHelper(context);
        firstStart = installStateHelper.isFirstLaunch();
        //这里透出这个类能让这个模块监听到前后台切换的状态
        behaviorMonitor = new ForegroundMonitor();
        channelId = ChannelProvider.getInstance(context).eidPrefix;
        //只有在应用内部已经初始化了的情况下才不进行app_start上报
        if (!ActivityHelper.getInstance().isInitialized()) {
            reportAppStart(true);
        }
        // behaviorMonitor is assigned above, before this call, because startBehaviorMonitor
        // dereferences it.
        startBehaviorMonitor();
        // The user agent lookup and heartbeat setup run on TaskRunner, so initialized becomes true
        // before they finish; heartbeats the monitor sends in between carry whatever userAgent
        // holds then, initially empty.
        TaskRunner.execute(() -> initLate(context));
        initialized = true;
    }

    /**
     * appInfo is not used; this behaves exactly like init.
     */
    public synchronized void initWithConfig(Context context, AppInfo appInfo) {
        init(context);
    }

    private void initLate(Context context) {
        initUserAgent(context);
        // The heartbeat starts after the user agent lookup, so the timer's immediate first tick
        // already carries it.
        startHeartBeat();
    }

    /**
     * Fallback chain: the WebView default agent if WebView is ready and the call does not throw,
     * else the http.agent system property, else an empty string, so userAgent is never null
     * afterwards.
     */
    public final void initUserAgent(Context context) {
        // UA
        if (EnvChecker.isWebViewReady(context)) {
            try {
                this.userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // 如果系统ua为空再兜底
        if (TextUtils.isEmpty(this.userAgent)) {
            this.userAgent = System.getProperty("http.agent");
        }
        if (null == this.userAgent) {
            this.userAgent = "";
        }
    }

    //这是一次上报结束
    public final void reportAppEnd(boolean isAuto) {
        // Every report goes through trackWithFlag with channelId in the session argument, the
        // event name and the "batch" label.
        Logger.info("onAppBackground");
        SessionEnd session = new SessionEnd();
        // Times are epoch milliseconds rendered as decimal strings.
        session.end_time = String.valueOf(System.currentTimeMillis());
        session.is_auto = isAuto;
        String sessionId = this.channelId;
        IKTracker.getInstance().trackWithFlag(session,sessionId,"app_end","batch",true);
    }

    public final void reportHeartbeat(boolean isAuto) {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.time = String.valueOf(System.currentTimeMillis());
        clientInfo.user_agent = userAgent;
        // is64bit is sent as "1" or "0".
        clientInfo.is64bit = AbiUtils.is64Bit() ? "1" : "0";
        clientInfo.is_auto = isAuto;
        String sessionId = this.channelId;
        IKTracker.getInstance().trackWithFlag(clientInfo,sessionId,"app_heartbeat","batch",true);
    }

    //这里是上报启动信息的
    public final void reportAppStart(boolean isAuto) {
        SessionStart session = new SessionStart();
        session.start_time = String.valueOf(System.currentTimeMillis());
        // Example: a fresh install's first app_start sends first_start "1" and mod "0". Going to
        // background and back then sends "0" and "1". A later process sends first_start "0",
        // because markLaunched persisted the state, and mod "0" again.
        if (firstStart) {
            session.first_start = "1";
            firstStart = false;
            //这里设置installStateHelper的值，第二次在进来就不再是first_start了
            if (null != installStateHelper) {
                installStateHelper.markLaunched();
            }
        } else {
            session.first_start = "0";
        }
        if (firstRun) {
            session.mod = "0";
            firstRun = false;
        } else {
            session.mod = "1";
        }
        session.is_auto = isAuto;
        String sessionId = this.channelId;
        IKTracker.getInstance().trackWithFlag(session,sessionId,"app_start","batch",true);
    }

    public final void startBehaviorMonitor() {
        if (null == behaviorMonitor) {
            Logger.warn("BehaviorMonitor has not been inited!");
        } else {
            Logger.info("startBehaviorMonitor");
        }
        // Each state change the monitor reports yields one app_end or app_start followed by one
        // heartbeat.
        behaviorMonitor.request(new StatusListener.ResultCallback() {

            @Override
            public void onResult(boolean myBackground) {
                if (myBackground) {
                    reportAppEnd(true);
                } else {
                    Logger.info("onAppForeground");
                    reportAppStart(true);
                }
                reportHeartbeat(true);
            }
        });
    }

    public final void startHeartBeat() {
        // Guard makes repeat calls harmless: the timer and the AtomManager listener are registered
        // only once.
        if (null != heartbeatTimer) {
            Logger.warn("HeartBeat already started!");
            return;
        }
        // Heartbeats are also sent whenever AtomManager runs its listeners, in addition to the
        // timer.
        AtomManager.getInstance().addListener(new CallbackRunnable(this::sendAutoHeartbeat));
        heartbeatTimer = new Timer();
        // The timer's own thread sends the first heartbeat at once (delay 0) and then every 60000
        // ms, one minute.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportHeartbeat(true);
            }
        }, 0, 60000);
    }

    private void sendAutoHeartbeat() {
        reportHeartbeat(true);
    }

}
