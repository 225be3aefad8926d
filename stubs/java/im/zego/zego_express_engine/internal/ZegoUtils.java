// Stand-in for im.zego.zego_express_engine.internal.ZegoUtils of ZEGO's Flutter plugin (not on
// Maven Central): the number helpers that read Dart's numbers, null as 0.
package im.zego.zego_express_engine.internal;

public class ZegoUtils {
    public static int intValue(Number number) {
        return number != null ? number.intValue() : 0;
    }

    public static double doubleValue(Number number) {
        return number != null ? number.doubleValue() : 0.0;
    }
}
