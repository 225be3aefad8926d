/*
 * Zero-argument callback interface whose invoke returns R.
 */
package functions

interface Callback2<out R> : Function<R> {
    fun invoke(): R
}
