// Stand-in for com.bytedance.labcv.core.effect.EffectResourceHelper of the ByteDance effects SDK's
// core module (vendor SDK, not on Maven Central): where the effect models and resources lie, under
// the app's files folder.
package com.bytedance.labcv.core.effect;

import android.content.Context;

import java.io.File;

public class EffectResourceHelper {
    private final File root;

    public EffectResourceHelper(Context context) {
        root = new File(context.getFilesDir(), "resource");
    }

    public String getModelDir() {
        return new File(root, "ModelResource.bundle").getAbsolutePath();
    }
}
