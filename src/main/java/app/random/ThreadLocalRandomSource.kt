/*
 * Supplies a Kotlin Random backed by each calling thread's ThreadLocalRandom, reaching the
 * internal AbstractPlatformRandom base by suppressing visibility checks. Every override fetches
 * the current thread's generator per call instead of storing one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

internal class ThreadLocalRandomSource: AbstractPlatformRandom() {
    // Looked up on every access so each calling thread gets its own generator
    override val impl: Random
        get() = ThreadLocalRandom.current()

    /**
     * Floor is inclusive and ceiling exclusive; ThreadLocalRandom throws if floor is not below
     * ceiling.
     */
    override fun nextInt(floor: Int, ceiling: Int) = ThreadLocalRandom.current().nextInt(floor, ceiling)

    override fun nextLong(bound: Long) = ThreadLocalRandom.current().nextLong(bound)

    override fun nextLong(floor: Long, ceiling: Long): Long = ThreadLocalRandom.current().nextLong(floor, ceiling)

    override fun nextDouble(bound: Double): Double = ThreadLocalRandom.current().nextDouble(bound)
}
