// Stand-in for org.cocos2dx.iklib.Cocos2dxRenderer of the app maker's custom cocos2d-x Java library
// (its native renderer in libc0c02x can't be had here): the GL renderer the Spine player's render
// thread drives. The engine's scenes are not written, so it draws nothing.
package org.cocos2dx.iklib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    private int screenWidth;
    private int screenHeight;

    public void setScreenWidthAndHeight(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
