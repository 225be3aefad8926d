// Stand-in for the Zego Express SDK's im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig
// (vendor SDK, not on Maven Central): the buffer type of custom video processing.
package im.zego.zegoexpress.entity;

import im.zego.zegoexpress.constants.ZegoVideoBufferType;

public class ZegoCustomVideoProcessConfig {
    public ZegoVideoBufferType bufferType;
}
