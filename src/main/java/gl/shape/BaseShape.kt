/*
 * Base for drawable shapes, where the vertex count and the byte stride follow from the subclass's
 * buffer and its coordinates per vertex.
 */
package gl.shape

import gl.GlDrawable
import gl.GlUtil
import java.nio.FloatBuffer

abstract class BaseShape: GlDrawable() {

    val vertices = GlUtil.DEFAULT_VERTICES.clone()

    abstract val buffer: FloatBuffer

    abstract val coordsPerVertex: Int

    /**
     * For example, a limit of 8 floats at 2 per vertex gives 4 vertices.
     */
    open val vertexCount: Int
        get() = buffer.limit() / coordsPerVertex

    abstract fun draw()

    // 每个 float 占 4 字节
    open val stride: Int
        get() = coordsPerVertex * 4

    var drawMode: Int = 0
}
