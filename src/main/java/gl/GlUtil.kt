package gl

import android.opengl.GLES20

object GlUtil {
    /** A quad over the whole of clip space, x and y per vertex, as a triangle strip. */
    @JvmField
    val DEFAULT_VERTICES = floatArrayOf(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    /** Throws when the last GL call left an error, naming the operation. */
    @JvmStatic
    fun checkGlError(op: String) {
        // glGetError returns and clears one error flag, so call this right after the operation it
        // names.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("$op: glError 0x${Integer.toHexString(error)}")
        }
    }
}
