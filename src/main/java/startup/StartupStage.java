package startup;

import android.content.Context;
import android.os.SystemClock;

import app.log2.IKLog;

/**
 * The start-up phases the launcher passes through (before and after the app is created): the
 * current one, and the time each began.
 */
public final class StartupStage {
    public static final int NONE = 0;
    public static final int BEFORE_APP_CREATED = 1;
    public static final int AFTER_APP_CREATED = 2;

    /**
     * Each method writes its time before the stage, so a thread that sees the new stage also sees
     * that time.
     */
    public static volatile int stage = NONE;
    public static volatile long beforeAppCreatedAt;
    public static volatile long afterAppCreatedAt;

    public static void beforeAppCreated(Context context) {
        beforeAppCreatedAt = SystemClock.elapsedRealtime();
        stage = BEFORE_APP_CREATED;
        IKLog.debug("StartupStage", "before app created: " + context.getPackageName());
    }

    public static void afterAppCreated() {
        afterAppCreatedAt = SystemClock.elapsedRealtime();
        stage = AFTER_APP_CREATED;
        // Without an earlier beforeAppCreated, the gap is counted from 0 and so shows the whole
        // time since boot.
        IKLog.debug("StartupStage", "after app created, "
                + (afterAppCreatedAt - beforeAppCreatedAt) + " ms after the first phase");
    }
}
