package flipboard.gui.board

import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object AdHelper {

    /**
     * Fire the impression and tracking URLs for the quartile reached at the given percent
     * and for every lower quartile that has not been fired yet.
     */
    @JvmStatic
    @Synchronized
    fun fireQuartileImpressions(percent: Int, metricValues: Ad.MetricValues?, trackingUrls: List<Tracking>?, firedQuartileImpressions: BooleanArray) {
        // Quartile index 0 to 4. For example, percent 60 gives 2 and 100 gives 4, so
        // firedQuartileImpressions needs five entries. Calls are synchronized so concurrent
        // callers cannot fire the same quartile twice.
        var firedQuartile = percent / 25
        // Fire all impressions up to and including the specified quartile if needed.
        while (firedQuartile >= 0 && !firedQuartileImpressions[firedQuartile]) {
            // Without metric values nothing is marked, so a later call tries this quartile again.
            metricValues?.run {
                // Mark quartile fired only if there are metric values present.
                firedQuartileImpressions[firedQuartile] = true
                FLAdManager.logAdMetric(getImpressionForPosition(firedQuartile))

                // Only the first tracking entry that holds URLs for this quartile is fired.
                trackingUrls?.run {
                    when (firedQuartile) {
                        0 -> fireTrackingUrls(trackingUrls.firstOrNull { it.start != null }?.start)
                        1 -> fireTrackingUrls(trackingUrls.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                        2 -> fireTrackingUrls(trackingUrls.firstOrNull { it.midpoint != null }?.midpoint)
                        3 -> fireTrackingUrls(trackingUrls.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                        4 -> fireTrackingUrls(trackingUrls.firstOrNull { it.complete != null }?.complete)
                    }
                }
            }
            if (firedQuartile == 0) {
                return
            }
            firedQuartile--
        }
    }

    private fun fireTrackingUrls(trackingUrls: List<String>?) {
        trackingUrls?.run {
            forEach {
                // Fire and forget. Responses are closed unread and failures are only printed, so
                // nothing is retried.
                NetworkManager.client.newCall(NetworkManager.requestBuilder.url(it).build()).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                    }
                })
            }
        }
    }
}
