package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.app.R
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

    /**
     * The email that invites someone to contribute to the magazine [title] of [author], from
     * [username], with the magazine's link [url]: a chooser of the apps that send it.
     */
    @JvmStatic
    fun buildShareMessage(activity: Activity, author: String?, title: String?, username: String?, url: String?): Intent {
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_contributor_subject_format, title))
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_contributor_message_format, username, title, author, url))
        return Intent.createChooser(send, activity.getString(R.string.invite_contributor_chooser_title))
    }
}
