package flipboard.util

import android.view.View
import com.moat.analytics.mobile.MoatFactory
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.model.Ad
import flipboard.service.Section

/**
 * Viewability measurement (Moat) of the ad views: a view's tracker measures while the ad is in
 * sight.
 */
object MoatHelper {
    private val log = Log.getLog("moat")

    /**
     * The ad [ad] in [view] came into sight ([visible]) or left it, after [elapsedMs] in its former
     * state. Returns the view's tracker, made on first sight from [tracker] = null and to be passed
     * back on the next change; a view without an ad is not measured.
     */
    @JvmStatic
    fun trackNativeDisplay(view: View, tracker: NativeDisplayTracker?, ad: Ad?, visible: Boolean, section: Section?,
                           elapsedMs: Long, level: String): NativeDisplayTracker? {
        // Without an ad the tracker is returned unchanged and nothing is measured.
        if (ad == null) return tracker
        log.debug("ad %s %s after %d ms", ad.ad_id, if (visible) "shown" else "hidden", elapsedMs)
        if (!visible) {
            // The tracker is kept after stopping, so the same one resumes on the next sight.
            tracker?.stopTracking()
            return tracker
        }
        // A tracker is made only when none is passed in; a missing ad or section id is sent as "".
        val displayTracker = tracker ?: MoatFactory.create().createNativeDisplayTracker(view,
                mapOf("ad_id" to (ad.ad_id ?: ""), "section_id" to (section?.sectionId ?: ""), "level" to level))
        displayTracker.track()
        return displayTracker
    }
}
