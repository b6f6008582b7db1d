package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Plays videos in the app's video screen.
 */
object VideoUtil {
    /** Plays [item]'s video of [section]; [fullScreen]: in full screen from the start. */
    @JvmStatic
    fun playVideo(activity: Activity, section: Section, item: FeedItem, fullScreen: Boolean) {
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.VideoActivity")
                .putExtra("uri", "flvideo://video?url=" + Uri.encode(item.sourceURL))
                .putExtra("sid", section.sectionId)
                .putExtra("extra_full_screen", fullScreen))
    }
}
