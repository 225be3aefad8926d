package tech.fenmeria.radar.excutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import radar.config.RadarConfigModel;

/**
 * The radar's rounds: configs applied while idle start a round at once; a round scheduled while one
 * runs waits the average interval of the enabled configs; with none enabled nothing is scheduled.
 */
public class RadarDetectManagerTest {

    /** Notes each delay asked for and runs nothing. */
    static final class Recorder extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();

        Recorder() {
            // The override replaces every scheduled round with a no-op a day away. Nothing runs
            // during the test, yet a real future is returned.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // Delays are kept in whole seconds; toSeconds drops any fraction.
            delays.add(unit.toSeconds(delay));
            return super.schedule(() -> { }, 1, TimeUnit.DAYS);
        }
    }

    private static RadarConfigModel config(boolean enable, long interval) {
        RadarConfigModel model = new RadarConfigModel();
        model.enable = enable;
        model.interval = interval;
        return model;
    }

    @Test
    public void theFirstRoundStartsAtOnceLaterOnesWaitTheAverageInterval() {
        Recorder recorder = new Recorder();
        RadarDetectManager manager = new RadarDetectManager();
        manager.scheduler = recorder;

        // The disabled 9000 takes no part. Had this set been averaged, (300 + 600) / 2 gives 450.
        RadarConfigModel[] configs = {config(true, 300), config(false, 9000), config(true, 600)};
        manager.applyConfigs(configs);
        // While idle, the first round is scheduled with no delay.
        assertEquals(List.of(0L), recorder.delays);
        assertTrue(manager.isRunning());

        // New configs while running wait for the round in flight; the next round waits their
        // average interval.
        RadarConfigModel[] next = {config(true, 400)};
        manager.applyConfigs(next);
        // Configs applied while running schedule nothing of their own.
        assertEquals(1, recorder.delays.size());
        // Called directly in place of the end of the running round. manager.configs now holds the
        // new set, whose one enabled interval averages to 400.
        manager.scheduleFirst(manager.configs);
        assertEquals(List.of(0L, 400L), recorder.delays);
        // Drops the pending no-ops so the executor's thread ends.
        recorder.shutdownNow();
    }

    @Test
    public void nothingIsScheduledWithoutAnEnabledConfig() {
        Recorder recorder = new Recorder();
        RadarDetectManager manager = new RadarDetectManager();
        manager.scheduler = recorder;

        // A null entry among the configs is skipped without an error.
        manager.applyConfigs(new RadarConfigModel[]{config(false, 300), null});
        assertTrue(recorder.delays.isEmpty());
        assertFalse(manager.isRunning());
        recorder.shutdownNow();
    }
}
