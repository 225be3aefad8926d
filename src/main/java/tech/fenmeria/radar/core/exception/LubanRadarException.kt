/*
 * Unchecked exception for the radar core; each of its five constructors passes its arguments
 * unchanged to the matching RuntimeException constructor.
 */
package tech.fenmeria.radar.core.exception

class LubanRadarException : RuntimeException {
        
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)
    
}
