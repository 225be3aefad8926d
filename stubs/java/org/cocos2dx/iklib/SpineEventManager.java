// Stand-in for org.cocos2dx.iklib.SpineEventManager of the app maker's custom cocos2d-x Java library
// (the engine and its Spine scene in libc0c02x can't be had here): it hands events (1 play the
// animation at a path with its head images, 2 the render thread ended, 3 stop) to the engine's
// scene. There is no scene, so an event goes nowhere and no animation plays or completes.
package org.cocos2dx.iklib;

import java.util.List;

public class SpineEventManager {
    private static final SpineEventManager INSTANCE = new SpineEventManager();

    public static SpineEventManager ins() {
        return INSTANCE;
    }

    public void postEvent(int type) {
        postEvent(type, null, null);
    }

    public void postEvent(int type, String path, List<SpineHeadEntity> heads) {
    }
}
