// Stand-in for the Zego Express SDK's im.zego.zegoexpress.ZegoExpressEngine (a vendor SDK with
// native libraries, not on Maven Central). The engine is created by ZEGO's Flutter plugin when Dart
// asks for it; that plugin is a stand-in too and creates none, so getEngine() answers null, as the
// SDK does before createEngine. The members are those the app calls.
package im.zego.zegoexpress;

import android.graphics.SurfaceTexture;

import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig;

public final class ZegoExpressEngine {
    private static ZegoExpressEngine engine;

    private IZegoCustomVideoProcessHandler customVideoProcessHandler;
    private boolean customVideoProcessing;

    private ZegoExpressEngine() {
    }

    /** The engine once created, else null; nothing creates one here. */
    public static ZegoExpressEngine getEngine() {
        return engine;
    }

    public void enableCustomVideoProcessing(boolean enable, ZegoCustomVideoProcessConfig config) {
        customVideoProcessing = enable;
    }

    public void setCustomVideoProcessHandler(IZegoCustomVideoProcessHandler handler) {
        customVideoProcessHandler = handler;
    }

    /** The SDK's surface for processed frames; without the SDK there is none. */
    public SurfaceTexture getCustomVideoProcessOutputSurfaceTexture(int width, int height) {
        return null;
    }
}
