package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.SocialCardActivity
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.service.FlapClient
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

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

    /**
     * Shares [item] of [section] through the apps that send text: its title and link, shortened by
     * the server (the full link when that fails), after the mentions of its Twitter card for a
     * Twitter item; the share is recorded as a usage event.
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String?) {
        val url = item.sourceURL ?: return
        FlapClient.shortenURL(activity, url).subscribe(object : ObserverAdapter<ShortenURLResponse>() {
            override fun onNext(response: ShortenURLResponse) {
                startShare(activity, section, item, if (response.success) response.result else url, navFrom)
            }

            override fun onError(e: Throwable) {
                startShare(activity, section, item, url, navFrom)
            }
        })
    }

    private fun startShare(activity: FlipboardActivity, section: Section, item: FeedItem, link: String, navFrom: String?) {
        val mentions = if ("twitter" == item.service) SocialCardHelper.getSocialCardText(item) else ""
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                .putExtra(Intent.EXTRA_TEXT, mentions + listOfNotNull(item.title, link).joinToString(" "))
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_item_chooser_title)))
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, section.sectionId)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.url, link)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** Reports [section] as inappropriate to the server, and says so once the server has it. */
    @JvmStatic
    fun flagSection(section: Section, activity: FlipboardActivity) {
        FlapClient.client.flagSection(section.sectionId).subscribeOnIo().observeOnMain()
                .subscribe({ response ->
                    if (response.success) android.widget.Toast.makeText(activity, R.string.section_flagged, android.widget.Toast.LENGTH_SHORT).show()
                }, { e -> flipboard.util.Log.mainLog.warn("flagging %s failed: %s", section.sectionId, e) })
    }

    /** Opens the user's mail app with a new mail of [subject] and [body]. */
    @JvmStatic
    fun sendEmail(context: Context, subject: String, body: String) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body))
    }

    /**
     * Shows the flip sheet for [item] of [section] (from the item's view [anchor]): the user picks
     * a magazine to flip the item into, with a caption; the sheet closes when the flip is done.
     */
    @JvmStatic
    fun showFlipSheet(activity: FlipboardActivity, anchor: android.view.View?, section: Section?, item: FeedItem, navFrom: String) {
        val sheet = flipboard.gui.FLBottomSheetDialog(activity)
        val controller = flipboard.gui.FlipUIController(activity, section, item, navFrom) { sheet.dismiss() }
        sheet.setContentView(controller.rootView)
        sheet.show()
    }

    /** Asks the user to log in first, for what [navFrom] names (such as making a magazine). */
    @JvmStatic
    fun showLoginPrompt(activity: FlipboardActivity, navFrom: String) {
        val dialog = flipboard.gui.dialog.FLAlertDialogFragment()
        dialog.setTitleResource(R.string.login_title)
        dialog.setMessageResource(R.string.flip_login_message)
        dialog.setPositiveButton(R.string.ok)
        dialog.show(activity.supportFragmentManager, "login_prompt_$navFrom")
    }

    /** Opens the social card of [item] of [section]: the item with its comments. */
    @JvmStatic
    fun openSocialCard(item: FeedItem, section: Section, activity: Activity, navFrom: String?) {
        activity.startActivity(SocialCardActivity.newIntent(activity, item, section, navFrom))
    }
}
