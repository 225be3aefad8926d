// Stand-in for the Zego Express SDK's im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler
// (vendor SDK, not on Maven Central): the callbacks of custom video processing that the app
// overrides, each doing nothing by default as in the SDK.
package im.zego.zegoexpress.callback;

import android.graphics.SurfaceTexture;

import im.zego.zegoexpress.constants.ZegoPublishChannel;

public abstract class IZegoCustomVideoProcessHandler {
    public void onStart(ZegoPublishChannel channel) {
    }

    public void onStop(ZegoPublishChannel channel) {
    }

    public void onCapturedUnprocessedTextureData(int textureID, int width, int height,
            long referenceTimeMillisecond, ZegoPublishChannel channel) {
    }

    public SurfaceTexture getCustomVideoProcessInputSurfaceTexture(int width, int height,
            ZegoPublishChannel channel) {
        return null;
    }
}
