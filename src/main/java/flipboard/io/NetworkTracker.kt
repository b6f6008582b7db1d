/*
 * Turns the per-type traffic tallies gathered by RequestCountingInterceptor into usage events, and
 * maps response media types to the categories used as tally keys.
 */
package flipboard.io

import flipboard.toolbox.usage.UsageEvent
import okhttp3.MediaType

class NetworkTracker {

    companion object {
        /**
         * Only the top-level type "image" gets its own category. Any other type, or a null one,
         * falls back to defaultRequestType.
         */
        fun getContentTypeCategory(type: MediaType?): String? {
            when (type?.type()) {
                "image" -> return "image"
            }
            return defaultRequestType
        }

        /**
         * Submits one event per tally under the same lock the interceptor uses, then clears the
         * map so later counts start from zero. The event fields carry other meanings here:
         * number_items holds bytes received, flip_count bytes sent and tap_count the request
         * count.
         */
        fun submitUsageEvents() {
            synchronized (requestCounts) {
                for ((key, value) in requestCounts) {
                    val event = UsageEvent.create(UsageEvent.EventAction.network_usage,
                            UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.number_items, value.bytesReceived)
                    event.set(UsageEvent.CommonEventData.flip_count, value.bytesSent)
                    event.set(UsageEvent.CommonEventData.tap_count, value.requestCount)
                    event.set(UsageEvent.CommonEventData.display_style, key.contentType)
                    event.set(UsageEvent.CommonEventData.target_id, if (key.isFlipboardApi) "Newsreader API" else "other")
                    event.submit()
                }
                requestCounts.clear()
            }
        }
    }
}
