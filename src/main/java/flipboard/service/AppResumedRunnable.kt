/*
 * Builds and submits the app enter usage event, tagged with the navigation source and, when
 * available, the advertising id and limit-tracking flag. It is run through runInBackground because
 * the advertising id lookup blocks.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

/**
 * Submits the app "enter" usage event.
 */
internal class AppResumedRunnable(private val fromSubsection: String?) : Runnable {
    override fun run() {
        // Enter Event
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.target_id, fromSubsection)

        var adId: AdvertisingIdClient.Info? = null
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
            if (adId == null) {
                FlipboardManager.onAdvertisingIdUnavailable()
            } else {
                event.set("ads_tracking_id", adId.id)
                event.set("limit_ads_tracking", adId.isLimitAdTrackingEnabled)
            }
        } catch (e: IOException) {
            // An I/O failure only prints the trace; the event is still submitted, just without the
            // ad fields.
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            FlipboardManager.onAdvertisingIdUnavailable()
        } catch (e: GooglePlayServicesRepairableException) {
            FlipboardManager.onAdvertisingIdUnavailable()
        }

        // The pending activity name is used once and then cleared, so a later enter event does not
        // repeat a stale nav_from.
        if (FlipboardManager.activityName != null) {
            event.set(UsageEvent.CommonEventData.nav_from, FlipboardManager.activityName)
            FlipboardManager.activityName = null
        }

        event.submit()
    }
}
