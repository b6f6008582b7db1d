/*
 * Increments the shared background request counter when a wrapped observable is subscribed, then
 * logs the new count and request type.
 */
package flipboard.io

import rx.functions.Action0

internal class BackgroundStartAction constructor(private val transformer: BackgroundRequestTransformer<*>) : Action0 {

    override fun call() {
        val count = NetworkManager.backgroundRequestCount.addAndGet(1)
        NetworkManager.log.info("Starting background request, count is %s (%s)",
                count, transformer.requestType)
    }
}
