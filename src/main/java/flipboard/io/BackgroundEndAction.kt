/*
 * Decrements the shared background request counter when a wrapped observable terminates, then logs
 * the new count and request type.
 */
package flipboard.io

import rx.functions.Action0

internal class BackgroundEndAction constructor(private val transformer: BackgroundRequestTransformer<*>) : Action0 {

    override fun call() {
        val count = NetworkManager.backgroundRequestCount.decrementAndGet()
        NetworkManager.log.info("Ending background request, count is %s (%s)",
                count, transformer.requestType)
    }
}
