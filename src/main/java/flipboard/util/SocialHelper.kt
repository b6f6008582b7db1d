package flipboard.util

import android.app.Activity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Opens and acts on items for the user.
 */
object SocialHelper {
    /** Opens [item] alone in the detail screen (an album, for example). */
    @JvmStatic
    fun openDetail(item: FeedItem, activity: Activity, navFrom: String?) {
        activity.startActivity(ActivityUtil.createDetailIntent(activity, item.id, null, true, false, navFrom))
    }

    /** Opens [item] of [section] in the detail screen with its comments shown. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String?) {
        activity.startActivity(ActivityUtil.createDetailIntent(activity, item.id, section.sectionId, true, true, navFrom)
                .putExtra("extra_open_comments", true))
    }
}
