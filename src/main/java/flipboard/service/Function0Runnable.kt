/*
 * Wraps a zero-argument Kotlin function as a Runnable and ignores its result.
 */
package flipboard.service

internal class Function0Runnable(val function: () -> Any?) : Runnable {
    override fun run() {
        function()
    }
}
