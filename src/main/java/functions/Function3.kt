/*
 * Three-argument callable interface; invoke takes P1–P3, returning R.
 */
package functions

interface Function3<in P1, in P2, in P3, out R>: Function<R> {
    fun invoke(arg1: P1, arg2: P2, arg3: P3): R
}
