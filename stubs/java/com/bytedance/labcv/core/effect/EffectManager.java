// Stand-in for com.bytedance.labcv.core.effect.EffectManager of the ByteDance effects SDK's core
// module (a vendor SDK with native libraries, not on Maven Central): the beauty, filter and sticker
// effects on a texture. The licence check stays in force: init asks the licence helper, which
// accepts none here, so init fails with BEF_RESULT_INVALID_LICENSE and the manager stays
// uninitialised; then every effect call answers false and process leaves the output alone, as the
// SDK does without a valid licence.
package com.bytedance.labcv.core.effect;

import android.content.Context;

import com.bytedance.labcv.core.license.EffectLicenseHelper;
import com.bytedance.labcv.effectsdk.BytedEffectConstants;

public class EffectManager {
    public interface OnEffectListener {
        void onEffectInitialized();
    }

    private final Context context;
    private final EffectResourceHelper resourceHelper;
    private final EffectLicenseHelper licenseHelper;
    private OnEffectListener listener;
    private boolean initialized;

    public EffectManager(Context context, EffectResourceHelper resourceHelper, EffectLicenseHelper licenseHelper) {
        this.context = context;
        this.resourceHelper = resourceHelper;
        this.licenseHelper = licenseHelper;
    }

    public void setOnEffectListener(OnEffectListener listener) {
        this.listener = listener;
    }

    /** BEF_RESULT_SUC once initialised; BEF_RESULT_INVALID_LICENSE without a valid licence. */
    public int init() {
        if (!licenseHelper.checkLicense()) {
            initialized = false;
            return BytedEffectConstants.BytedResultCode.BEF_RESULT_INVALID_LICENSE;
        }
        initialized = true;
        if (listener != null) {
            listener.onEffectInitialized();
        }
        return BytedEffectConstants.BytedResultCode.BEF_RESULT_SUC;
    }

    public void recoverStatus() {
    }

    public boolean process(int srcTextureId, int dstTextureId, int width, int height,
            BytedEffectConstants.Rotation rotation, long timestamp) {
        return initialized;
    }

    public boolean setComposeNodes(String[] nodes, String[] tags) {
        return initialized;
    }

    public boolean updateComposerNodeIntensity(int type, String node, String key, float intensity) {
        return initialized;
    }

    public boolean setFilter(String path) {
        return initialized;
    }

    public boolean updateFilterIntensity(float intensity) {
        return initialized;
    }

    public boolean setSticker(String path) {
        return initialized;
    }

    public void destroy() {
        initialized = false;
    }
}
