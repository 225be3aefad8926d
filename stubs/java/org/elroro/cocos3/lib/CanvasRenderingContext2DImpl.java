// Stand-in for org.elroro.cocos3.lib.CanvasRenderingContext2DImpl of the Cocos Creator 3 engine
// (its com.cocos.lib renamed; not to be had here): the context the engine's 2D canvas draws text
// with, kept between init and destroy.
package org.elroro.cocos3.lib;

import android.content.Context;

public class CanvasRenderingContext2DImpl {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static void destroy() {
        sContext = null;
    }
}
