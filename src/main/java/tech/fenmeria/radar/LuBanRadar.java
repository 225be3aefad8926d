package tech.fenmeria.radar;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

import radar.RadarConfigManager;
import tech.fenmeria.radar.excutor.RadarDetectManager;
import tech.fenmeria.radar.core.scheduler.Schedulers;

/**
 * The dial radar's entry: init loads the radar configs (built-in defaults, the cached copy, then
 * the server's at the ServiceInfo key LUBAN_RADAR_CONFIG_GET, every ten minutes and on a uid
 * change) and starts the dial tests (RadarDetectManager), which run the configs once loaded and
 * again at their interval; setEnabled pauses and resumes both.
 */
public class LuBanRadar {
    private static final LuBanRadar instance = new LuBanRadar();

    public volatile Context context;

    public static LuBanRadar getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect.
     */
    public synchronized void init(Application application) {
        // A second call, even with another Application, is ignored.
        if (context != null) {
            return;
        }
        context = application;
        // One scheduler is shared by the config refresh and the dial tests.
        ScheduledExecutorService scheduler = Schedulers.INSTANCE.getDEFAULT_PROVIDER().invoke();
        RadarConfigProvider urls = new RadarConfigProvider() {
            @Override
            public String get() {
                return RadarConfigs.fetchConfig(this);
            }
        };
        // The config manager starts before the dial tests, which run the configs once they are
        // loaded.
        RadarConfigManager.getInstance().init(application, scheduler, urls);
        RadarConfigManager.getInstance().start();
        RadarDetectManager.getInstance().start(scheduler);
    }

    public void setEnabled(boolean enabled) {
        // Refresh and dial tests are paused or resumed together.
        RadarConfigManager.getInstance().setRefreshEnabled(enabled);
        RadarDetectManager.getInstance().setEnabled(enabled);
    }
}
