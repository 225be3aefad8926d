// Stand-in for the Flutter engine's io.flutter.view.TextureRegistry: SurfaceTextures that native
// code draws into and Flutter shows by id.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
