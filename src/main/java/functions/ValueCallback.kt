/*
 * One-argument callback interface; invoke takes a P1 value and returns R.
 */
package functions

interface ValueCallback<in P1, out R> : Function<R> {
    fun invoke(arg1: P1): R
}
