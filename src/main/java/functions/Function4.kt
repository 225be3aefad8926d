/*
 * Four-argument callable interface; invoke takes P1–P4, returning R.
 */
package functions

interface Function4<in P1, in P2, in P3, in P4, out R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2, arg3: P3, arg4:P4): R
}
