package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.SocialCardActivity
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

    /** Lets the user share [item]'s link through another app; [navFrom] is where the share started. */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, section: Section?, item: FeedItem, navFrom: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL ?: item.title)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_item_chooser_title)))
    }

    /** Opens the user's mail app with a new mail of [subject] and [body]. */
    @JvmStatic
    fun sendEmail(context: Context, subject: String, body: String) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body))
    }

    /** Opens the social card of [item] of [section]: the item with its comments. */
    @JvmStatic
    fun openSocialCard(item: FeedItem, section: Section, activity: Activity, navFrom: String?) {
        activity.startActivity(SocialCardActivity.newIntent(activity, item, section, navFrom))
    }
}
