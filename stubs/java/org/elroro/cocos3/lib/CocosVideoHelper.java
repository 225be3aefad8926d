// Stand-in for org.elroro.cocos3.lib.CocosVideoHelper of the Cocos Creator 3 engine (its
// com.cocos.lib renamed; not to be had here): it would add the video views a game's script asks for
// to the layout; without the engine no script asks.
package org.elroro.cocos3.lib;

import android.app.Activity;
import android.widget.FrameLayout;

public class CocosVideoHelper {
    private final Activity activity;
    private final FrameLayout layout;

    public CocosVideoHelper(Activity activity, FrameLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }
}
