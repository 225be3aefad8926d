// Stand-in for com.bytedance.labcv.core.util.ImageUtil of the ByteDance effects SDK's core module
// (vendor SDK, not on Maven Central): the RGBA texture the effects draw into, made again when the
// size changes.
package com.bytedance.labcv.core.util;

import android.opengl.GLES20;

public class ImageUtil {
    private int textureId;
    private int width;
    private int height;

    public int prepareTexture(int width, int height) {
        if (textureId == 0 || this.width != width || this.height != height) {
            release();
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            this.width = width;
            this.height = height;
        }
        return textureId;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
