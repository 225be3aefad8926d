package app.host;

import android.app.Application;

import app.environment.facade.EnvironmentFacade;
import app.util2.AppContextHolder;
import app.util5.MmkvInitializer;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/** The app's process start: what must be set up before any Flutter plugin runs. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalContext.setApplication(this);
        AppContextHolder.setContext(this);
        MmkvInitializer.initMmkv(this);
        // The start-up sequence's first step (app.launcher2.Launcher.initBeforeAppCreated, not built yet).
        EnvironmentFacade.init(this);
    }
}
