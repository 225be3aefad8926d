// Stand-in for org.elroro.cocos3.lib.CocosOrientationHelper of the Cocos Creator 3 engine (its
// com.cocos.lib renamed; not to be had here): it would tell the game's script of the device's
// orientation while resumed; without the engine there is none to tell.
package org.elroro.cocos3.lib;

import android.app.Activity;

public class CocosOrientationHelper {
    private final Activity activity;

    public CocosOrientationHelper(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
