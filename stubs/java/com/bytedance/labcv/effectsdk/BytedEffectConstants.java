// Stand-in for the ByteDance effects SDK's com.bytedance.labcv.effectsdk.BytedEffectConstants (a
// vendor SDK with native libraries, not on Maven Central): the constants the app uses, and the
// result codes of this stand-in's EffectManager.
package com.bytedance.labcv.effectsdk;

public class BytedEffectConstants {
    /** The rotation of a frame handed to the effects. */
    public enum Rotation {
        CLOCKWISE_ROTATE_0,
        CLOCKWISE_ROTATE_90,
        CLOCKWISE_ROTATE_180,
        CLOCKWISE_ROTATE_270
    }

    public static class BytedResultCode {
        public static final int BEF_RESULT_SUC = 0;
        /** The SDK was not initialised. */
        public static final int BEF_RESULT_INVALID_EFFECT_HANDLE = -2;
        /** The licence is missing or not valid. */
        public static final int BEF_RESULT_INVALID_LICENSE = -114;
    }
}
