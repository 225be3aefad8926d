// Stand-in for org.elroro.cocos3.lib.CocosSensorHandler of the Cocos Creator 3 engine (its
// com.cocos.lib renamed; not to be had here): it would pass the motion sensors to the game's script
// while resumed; without the engine there is none to pass them to, so it listens to nothing.
package org.elroro.cocos3.lib;

import android.app.Activity;

public class CocosSensorHandler {
    private final Activity activity;

    public CocosSensorHandler(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
