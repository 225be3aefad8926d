package buffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object BufferUtil {
    /** A direct buffer in the platform's byte order holding the floats, positioned at 0. */
    @JvmStatic
    fun createFloatBuffer(vararg coords: Float): FloatBuffer {
        // Each float takes 4 bytes, so three coordinates take a 12-byte direct buffer.
        val buffer = ByteBuffer.allocateDirect(coords.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(coords)
        // put moves the position to the end, so it is reset for readers to start at 0.
        buffer.position(0)
        return buffer
    }
}
