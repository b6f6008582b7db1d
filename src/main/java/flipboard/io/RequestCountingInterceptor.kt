/*
 * Counts in-flight requests and, unless DisableNetworkUsageLogging is set, tallies bytes sent,
 * bytes received and requests per RequestType for responses that came from the network. API URLs
 * are also passed to crash info before the request proceeds. NetworkTracker.submitUsageEvents
 * later drains these tallies.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import okhttp3.Interceptor
import okhttp3.Response

internal object RequestCountingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val url = req.url().toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            FlipboardManager.instance.crashInfo.trackNetworkUrl(url)
        }
        // The count is decremented once proceed returns or throws.
        NetworkManager.activeRequestCount.incrementAndGet()
        val response = try {
            chain.proceed(req)
        } finally {
            NetworkManager.activeRequestCount.decrementAndGet()
        }
        // networkResponse is null when the response was served entirely from cache, which keeps
        // cached loads out of the tallies.
        val networkResponse = response.networkResponse()

        var contentType: String? = null



        if (!getConfigSetting().DisableNetworkUsageLogging) {
            if (networkResponse == null) {
                // this was loaded from cache, not network, no logging necessary
                NetworkManager.log.debug("Url was cached: " + req.url())
            } else {
                val host = req.url().host()
                // A request counts as an API request only if both the host check and the URL check
                // pass.
                val isFlipboardDomain = host != null && host.contains("newsreader.example")
                val isFlipboardApiRequest = RequestLogEntry.isFlipboardApiRequest(req.url().toString())
                contentType = NetworkTracker.Companion.getContentTypeCategory(response.body()!!.contentType())
                if (contentType == null) {
                    contentType = defaultRequestType
                }
                val requestType = RequestType(isFlipboardDomain && isFlipboardApiRequest,
                        contentType)

                synchronized(requestCounts) {
                    // An unseen type gets a new ByteCounts that the put below stores. An existing
                    // entry is updated in place.
                    var counts: ByteCounts? = requestCounts.get(requestType)
                    if (counts == null) {
                        counts = ByteCounts()
                    }
                    // contentLength is -1 when the length is unknown, so only positive lengths are
                    // added. Example: a chunked response adds nothing to bytes received but still
                    // counts as one request.
                    val requestLength = req.body()?.contentLength() ?: 0L
                    if (requestLength > 0) {
                        counts.bytesSent = counts.bytesSent + requestLength
                    }
                    val responseLength = response.body()?.contentLength() ?: 0L
                    if (responseLength > 0) {
                        counts.bytesReceived = counts.bytesReceived + responseLength
                    }
                    counts.requestCount = counts.requestCount + 1
                    requestCounts.put(requestType, counts)
                }
            }
        }

        return response
    }

}
