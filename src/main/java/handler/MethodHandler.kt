package handler

/**
 * A handler that app.registry.HandlerRegistry keeps under its type.
 */
interface MethodHandler {
    /**
     * The key HandlerRegistry keeps this handler under.
     */
    val type: Int
}
