// Stand-in for org.cocos2dx.iklib.Cocos2dxHelper of the app maker's custom cocos2d-x Java library
// (with its native libc0c02x, neither of which can be had here): it keeps the listener through which
// the engine's native side would report (dialogs, GL-thread work, a finished animation, logs).
// Without the engine nothing reports.
package org.cocos2dx.iklib;

import android.content.Context;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void runOnGLThread(Runnable runnable);

        void animComplete(String animationName);

        void log(String message);
    }

    private static Context sContext;
    private static Cocos2dxHelperListener sListener;

    public static void init(Context context, Cocos2dxHelperListener listener) {
        sContext = context;
        sListener = listener;
    }

    public static void uninit(Cocos2dxHelperListener listener) {
        if (sListener == listener) {
            sListener = null;
            sContext = null;
        }
    }
}
