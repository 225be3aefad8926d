package app.host;

import android.app.Application;

/** The app's process start: what must be set up before any Flutter plugin runs. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
