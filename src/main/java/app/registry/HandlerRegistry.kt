/*
 * Keeps one process-wide SparseArray of MethodHandlers keyed by their type; an unregistered type
 * looks up as null.
 */
package app.registry

import handler.MethodHandler
import android.util.SparseArray

object HandlerRegistry {
    val handlers = SparseArray<MethodHandler>()

    fun getHandler(ty: Int): MethodHandler? {
        return handlers.get(ty)
    }

    fun register(h: MethodHandler) {
        // A repeated type replaces the earlier handler.
        handlers.append(h.type, h)
    }
}
