// Stand-in for the Zego Express SDK's im.zego.zegoexpress.constants.ZegoPublishChannel (vendor
// SDK, not on Maven Central): the publish channel a custom video process callback is for.
package im.zego.zegoexpress.constants;

public enum ZegoPublishChannel {
    MAIN,
    AUX
}
