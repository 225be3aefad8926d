package com.elroro.cocos.plugin.utils

/**
 * A lazily made singleton whose maker takes one argument, for a companion object: the first
 * getInstance(arg) makes it, later calls return the same instance whatever their argument.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        // The volatile is read once, so the fast path takes no lock.
        val made = instance
        if (made != null) {
            return made
        }
        return synchronized(this) {
            // Checked again under the lock: another thread may have made it meanwhile.
            val again = instance
            if (again != null) {
                again
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropped after its one use, so whatever it captured can be freed.
                creator = null
                created
            }
        }
    }
}
