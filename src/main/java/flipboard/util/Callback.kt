package flipboard.util

/**
 * Called with the result of some work once it is done.
 */
fun interface Callback<T> {
    /**
     * A fun interface, so a lambda can be passed where a Callback is taken.
     */
    fun call(result: T)
}
