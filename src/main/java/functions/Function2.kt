/*
 * Two-argument callable interface; invoke takes P1 and P2, returning R.
 */
package functions

interface Function2<in P1, in P2, out R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2): R
}
