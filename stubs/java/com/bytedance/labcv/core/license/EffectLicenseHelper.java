// Stand-in for com.bytedance.labcv.core.license.EffectLicenseHelper of the ByteDance effects SDK's
// core module (a vendor SDK with native libraries, not on Maven Central): the licence the effects
// need. The SDK verifies the licence in its native code, which can't be had here, so no licence is
// ever accepted: checkLicense answers false, and EffectManager.init fails with
// BEF_RESULT_INVALID_LICENSE.
package com.bytedance.labcv.core.license;

import android.content.Context;

public class EffectLicenseHelper {
    private static volatile EffectLicenseHelper instance;

    private final Context context;

    private EffectLicenseHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EffectLicenseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EffectLicenseHelper.class) {
                if (instance == null) {
                    instance = new EffectLicenseHelper(context);
                }
            }
        }
        return instance;
    }

    /** Whether a valid licence is installed: never, without the SDK's verifier. */
    public boolean checkLicense() {
        return false;
    }
}
