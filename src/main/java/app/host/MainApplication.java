package app.host;

import android.app.Application;

import app.launcher2.Launcher;
import app.util2.AppContextHolder;
import app.util5.MmkvInitializer;

import com.quavatro.cyvozo.base.utils.GlobalContext;

/** The app's process start: what must be set up before any Flutter plugin runs. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        // MMKV is set up before the launcher's setup, since no MMKV store may be opened before
        // initialization.
        super.onCreate();
        GlobalContext.setApplication(this);
        AppContextHolder.setContext(this);
        MmkvInitializer.initMmkv(this);
        Launcher.getInstance().initBeforeAppCreated(this);
    }
}
