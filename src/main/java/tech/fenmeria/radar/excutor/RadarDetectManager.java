/*
 * Runs radar detection configs in repeating rounds on a scheduled executor. start stores the
 * executor once, applies any configs RadarConfigManager has already loaded and subscribes to later
 * changes; applyConfigs then schedules a round at once if none is running. Each scheduled round
 * waits for the main thread to go idle, runs the enabled configs one after another through
 * RadarDetectExecutor instances, and on completion schedules the next round after the average
 * interval of the enabled configs. setEnabled(false) stops executors in flight and makes later
 * steps skip straight to their callbacks.
 */
package tech.fenmeria.radar.excutor;

import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.log2.IKLog;

import radar.RadarConfigManager;

import radar.config.RadarConfigModel;

public class RadarDetectManager {

    public static final RadarDetectManager instance = new RadarDetectManager();

    public static RadarDetectManager getInstance() {
        return instance;
    }

    /**
     * Most recently applied configs; continueDetect restarts from these, so an update made
     * mid-cycle is picked up when the cycle wraps.
     */
    public volatile RadarConfigModel[] configs;

    /**
     * Array last passed to scheduleDetect past its bounds and scheduler checks; isRunning looks
     * only at this, not at configs.
     */
    public volatile RadarConfigModel[] lastConfigs;

    /**
     * Set once by start; scheduleDetect does nothing while it is null, so start must come before
     * any round can be scheduled.
     */
    public ScheduledExecutorService scheduler;
    /**
     * Latest scheduled round; it is never reset to null here, so after the first schedule
     * isRunning depends only on lastConfigs.
     */
    public volatile ScheduledFuture<?> scheduledTask;

    /**
     * Checked in startDetect before each executor is created.
     */
    public volatile boolean enabled = true;

    /**
     * Executors in flight; copy-on-write so setEnabled can iterate while finished executors remove
     * themselves.
     */
    public final CopyOnWriteArraySet<RadarDetectExecutor> detectExecutors = new CopyOnWriteArraySet<>();

    /**
     * Drops the finished executor before invoking the callback so a later setEnabled(false) does
     * not stop it; returns null to satisfy the Unit-returning lambda.
     */
    private Unit onExecutorFinished(RadarDetectExecutor executor, Function0 callback) {
        detectExecutors.remove(executor);

        callback.invoke();
        return null;
    }

    /**
     * When nothing is running every change is applied; while running, only when config is true,
     * and applyConfigs then just stores it for the next wrap.
     */
    private void onConfigChanged(boolean config, boolean userDefine, RadarConfigModel[] configs) {
        if (!isRunning()) {
            applyConfigs(configs);
        } else {
            if (config) {
                applyConfigs(configs);
            }
        }
    }

    /**
     * A second call is ignored, even with a different scheduler.
     */
    public void start(ScheduledExecutorService scheduler) {
        if (this.scheduler != null) {
            return;
        }

        this.scheduler = scheduler;

        if (RadarConfigManager.getInstance().isLoaded()) {
            RadarConfigModel[] configModels = RadarConfigManager.getInstance().getConfigs();
            if (configModels != null) {
                applyConfigs(configModels);
            }
        }

        RadarConfigManager.getInstance().setListener(this::onConfigChanged);
    }

    /**
     * Each finished round moves index on by one; when index + 1 reaches configs.length, scheduling
     * restarts at 0 with this.configs, e.g. with 3 configs rounds use index 0, 1, 2, then wrap.
     */
    private Unit continueDetect(int index, RadarConfigModel[] configs) {
        if (configs.length > index + 1) {
            scheduleDetect(configs, index + 1);
        } else {
            // all configs done, start again from the first one
            scheduleFirst(this.configs);
        }
        return null;
    }

    /**
     * Returning false removes the IdleHandler after one run, so each scheduled round fires once.
     */
    private boolean onIdle(RadarConfigModel[] configs, Function0 callback) {
        detect(configs, callback);
        return false;
    }

    public final void detectOnIdle(RadarConfigModel[] configs, Function0<Unit> callback) {
        // Looper.getQueue needs API 23; on older devices the round runs immediately on the calling
        // thread, here the scheduler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper.getMainLooper().getQueue().addIdleHandler(() -> onIdle(configs, callback));
        } else {
            detect(configs, callback);
        }
    }

    private Unit detectNext(RadarConfigModel[] configs, int index, Function0 callback) {
        detectFrom(configs, index + 1, callback);
        return null;
    }

    public final void startDetect(RadarConfigModel config, Function0<Unit> callback) {
        // Null or disabled configs, and every config while enabled is false, complete at once so
        // the chain moves on without an executor.
        if (config == null || !config.enable) {
            callback.invoke();
            return;
        }

        if (!enabled) {
            // auth disabled
            IKLog.debug("RadarDetectManager", "detect task close, because auth enable == false");
            callback.invoke();
            return;
        }

        RadarDetectExecutor executor = new RadarDetectExecutor();
        detectExecutors.add(executor);
        executor.execute(config, () -> onExecutorFinished(executor, callback));
    }

    public final void detectFrom(RadarConfigModel[] configs, int i, Function0<Unit> callback) {
        // The loop runs through callbacks: each executor's completion starts index i + 1, and
        // callback fires once i passes the end, also at once for an empty array.
        if (i >= configs.length) {
            callback.invoke();
            return;
        }

        startDetect(configs[i], () -> detectNext(configs, i, callback));
    }

    public final void detect(RadarConfigModel[] configs, Function0<Unit> callback) {
        detectFrom(configs, 0, callback);
    }

    private void runScheduled(RadarConfigModel[] configs, int index) {
        detectOnIdle(configs, () -> continueDetect(index, configs));
    }

    public final void scheduleFirst(RadarConfigModel[] configs) {
        scheduleDetect(configs, 0);
    }

    public final void scheduleDetect(RadarConfigModel[] configs, int index) {
        // Returns silently for null, empty or out-of-range input, a missing scheduler, or no
        // enabled config; only the last case records configs first.
        if (configs == null || configs.length <= 0) {
            return;
        }
        if (configs.length <= index) {
            return;
        }

        if (scheduler == null) {
            return;
        }

        // Read before scheduledTask is replaced; the first round starts with no delay, later ones
        // wait avg seconds.
        boolean running = isRunning();
        // Recorded even when no config is enabled, which makes isRunning false and lets the next
        // applyConfigs schedule at once.
        lastConfigs = configs;

        if (!containsEnabled(configs)) {
            IKLog.debug("RadarDetectManager", "detect task close, because config enable == false or config == null");
            return;
        }

        long avg = averageInterval(configs);

        scheduledTask = scheduler.schedule(() -> runScheduled(configs, index), !running ? 0 : avg, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so concurrent updates set configs and decide whether to schedule one at a time;
     * while a round runs, the new array waits for the wrap in continueDetect.
     */
    public final synchronized void applyConfigs(RadarConfigModel[] configs) {
        this.configs = configs;

        if (!isRunning()) {
            IKLog.debug("RadarDetectManager", "apply radar detect task now: " + Arrays.toString(configs));
            scheduleFirst(configs);
        } else {
            IKLog.debug("RadarDetectManager", "apply radar detect task on next last config interval: " + Arrays.toString(configs));
        }
    }

    /**
     * get average interval from configs
     */
    public final long averageInterval(RadarConfigModel[] configs) {
        long count = 0, sum = 0;
        for (RadarConfigModel config : configs) {
            if (config == null || !config.enable) {
                continue;
            }

            count++;
            sum += config.interval;
        }

        // Integer mean of enabled intervals, 600 when none: intervals 300 and 601 give 901 / 2 =
        // 450 seconds.
        return count <= 0 ? 600 : sum / count;
    }

    public final boolean containsEnabled(RadarConfigModel[] configs) {
        if (configs == null) {
            return false;
        }
        for (RadarConfigModel config : configs) {
            if (config == null || !config.enable) {
                continue;
            }

            return true;
        }
        return false;
    }


    /**
     * True once a round has been scheduled with at least one enabled config.
     */
    public final boolean isRunning() {
        if (scheduledTask == null) {
            return false;
        }
        return containsEnabled(lastConfigs);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Disabling stops each executor still tracked; new ones are refused by the check in
        // startDetect.
        if (!enabled) {
            for (RadarDetectExecutor executor : detectExecutors) {
                if (executor == null) {
                    continue;
                }
                executor.stop();
            }
        }
    }
}
