// Stand-in for the Zego Express SDK's im.zego.zegoexpress.constants.ZegoVideoBufferType (vendor
// SDK, not on Maven Central): the buffer type of custom video processing the app asks for.
package im.zego.zegoexpress.constants;

public enum ZegoVideoBufferType {
    SURFACE_TEXTURE
}
