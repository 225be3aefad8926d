/*
 * Draws a quad spanning -1 to 1 on both axes as a four-vertex triangle strip, and checks for GL
 * errors before and after the draw call.
 */
package gl.shape

import android.opengl.GLES20
import buffer.BufferUtil
import gl.GlUtil
import java.nio.FloatBuffer

/**
 * 负责渲染一个全屏（整个画布）的四边形
 */
open class FullScreenQuad: ShapeBounds() {

    override val buffer: FloatBuffer = BufferUtil.createFloatBuffer(*QUAD_VERTICES.clone())

    override fun draw() {
        GlUtil.checkGlError("glDrawArrays start")
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP,
            0,
            vertexCount
        )
        GlUtil.checkGlError("glDrawArrays end")
    }

    companion object {
        /**
         * This order (bottom-left, bottom-right, top-left, top-right) lets the strip form two
         * triangles; at two floats per vertex, 8 floats give 4 vertices.
         */
        val QUAD_VERTICES =  floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
        )
    }
}
