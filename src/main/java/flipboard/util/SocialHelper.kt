package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.FlapObjectResult
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.activities.SocialCardActivity
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.service.FlapClient
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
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
        // No section id is passed, so the item is opened on its own.
        activity.startActivity(ActivityUtil.createDetailIntent(activity, item.id, null, true, false, navFrom))
    }

    /** Opens [item] of [section] in the detail screen with its comments shown. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String?) {
        // This is the same detail intent as openDetail, but with the section's id and the extra
        // that opens the comments.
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
        // Without a source link there is nothing to share, so nothing happens.
        val url = item.sourceURL ?: return
        FlapClient.shortenURL(activity, url).subscribe(object : ObserverAdapter<ShortenURLResponse>() {
            override fun onNext(response: ShortenURLResponse) {
                // The share always goes ahead: a shortening the server refused, or an error
                // (below), uses the full link instead.
                startShare(activity, section, item, if (response.success) response.result else url, navFrom)
            }

            override fun onError(e: Throwable) {
                startShare(activity, section, item, url, navFrom)
            }
        })
    }

    private fun startShare(activity: FlipboardActivity, section: Section, item: FeedItem, link: String, navFrom: String?) {
        // Only Twitter items lead with their card's mentions; other items add nothing before the
        // title.
        val mentions = if ("twitter" == item.service) SocialCardHelper.getSocialCardText(item) else ""
        // Title and link are joined by a space, and a missing title leaves only the link: "Rain"
        // and "fl.it/x" give "Rain fl.it/x", no title gives "fl.it/x".
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                .putExtra(Intent.EXTRA_TEXT, mentions + listOfNotNull(item.title, link).joinToString(" "))
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_item_chooser_title)))
        // The event records the link that was actually shared, short or full.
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
        // The request runs on the IO thread and its answer comes back on the main one, where the
        // toast is made. A refusal shows nothing, and an error is only logged.
        FlapClient.client.flagSection(section.sectionId).subscribeOnIo().observeOnMain()
                .subscribe({ response ->
                    if (response.success) android.widget.Toast.makeText(activity, R.string.section_flagged, android.widget.Toast.LENGTH_SHORT).show()
                }, { e -> flipboard.util.Log.mainLog.warn("flagging %s failed: %s", section.sectionId, e) })
    }

    /** Opens the user's mail app with a new mail of [subject] and [body]. */
    @JvmStatic
    fun sendEmail(context: Context, subject: String, body: String) {
        // ACTION_SENDTO with a bare mailto: URI offers only mail apps; no recipient is filled in.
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
        // The controller closes the sheet itself once the flip is done.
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
        // The tag includes navFrom, so prompts for different actions get different tags.
        dialog.show(activity.supportFragmentManager, "login_prompt_$navFrom")
    }

    /** Opens the social card of [item] of [section]: the item with its comments. */
    @JvmStatic
    fun openSocialCard(item: FeedItem, section: Section, activity: Activity, navFrom: String?) {
        activity.startActivity(SocialCardActivity.newIntent(activity, item, section, navFrom))
    }

    /** The services that items are shared to and read later with. */
    @JvmStatic
    val manager: flipboard.service.ServicesManager
        get() = flipboard.service.ServicesManager

    /**
     * Likes [itemForLike] (the item whose likes count on Flipboard) for [item] of [section], or
     * unlikes it when it is liked; a user who has not signed in is asked to first.
     */
    @JvmStatic
    fun likeItemWithPrompt(activity: FlipboardActivity, section: Section, item: FeedItem, itemForLike: FeedItem, navFrom: String) {
        // A read-only user is sent to log in instead, and nothing is liked or unliked.
        if (FlipboardManager.instance.user.isReadOnly()) {
            ActivityUtil.openLogin(activity, navFrom)
            return
        }
        // Without a social id the like cannot be sent, so nothing happens.
        val socialId = itemForLike.socialId ?: return
        // The new state is the opposite of the current one: a liked item is unliked.
        FlapClient.toggleLikeOnFlipboard(item, itemForLike, section, socialId, !itemForLike.isLiked(), navFrom)
                .subscribe(object : ObserverAdapter<FlapObjectResult<Any>>() {
                    override fun onError(e: Throwable) {
                        // The error can arrive off the main thread, so the toast is posted to it.
                        FlipboardManager.instance.runOnMainThread(Runnable { FLToast.showError(activity, activity.getString(R.string.error_generic_item_action)) })
                    }
                })
    }

    /**
     * Mutes the source (domain) of [item]: its items are left out from now on. A snackbar offers to
     * undo it; [undone] hears the undo, [muted] that the snackbar went without one.
     */
    @JvmStatic
    fun muteSource(activity: FlipboardActivity, item: FeedItem, muted: View.OnClickListener, undone: View.OnClickListener) {
        val domain = item.sourceDomain ?: return
        val user = FlipboardManager.instance.user
        // The domain is muted locally at once; the server request runs on IO and its result is
        // ignored.
        user.mutedSourceDomains.add(domain)
        // The last argument is false here and true in the undo below; it is the only difference
        // between muting and unmuting on the server.
        FlapClient.client.negativePreferences("domain", domain, null, System.currentTimeMillis(), false).subscribeOnIo().subscribe(SubscriberAdapter())
        val snackbar = Snackbar.make(activity.contentView, activity.getString(R.string.muted_source_format, domain), Snackbar.LENGTH_LONG)
        // Undo reverses both the local mute and the server's, then tells [undone].
        snackbar.setAction(R.string.undo) { view ->
            user.mutedSourceDomains.remove(domain)
            FlapClient.client.negativePreferences("domain", domain, null, System.currentTimeMillis(), true).subscribeOnIo().subscribe(SubscriberAdapter())
            undone.onClick(view)
        }
        snackbar.setCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                // A dismissal caused by the undo action counts as undone, so [muted] hears only of
                // other dismissals, such as a timeout or a swipe.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) muted.onClick(activity.contentView)
            }
        })
        snackbar.show()
    }

    /** Copies the link of [item] (shortened by the server, else as it is) for pasting elsewhere. */
    @JvmStatic
    fun shareOnService(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String) {
        val url = item.sourceURL ?: return
        FlapClient.shortenURL(activity, url).subscribe(object : ObserverAdapter<ShortenURLResponse>() {
            // A successful answer with no result falls back to the full link, as a refusal or an
            // error does.
            override fun onNext(response: ShortenURLResponse) = copyLink(activity, section, item, if (response.success) response.result ?: url else url, navFrom)

            override fun onError(e: Throwable) = copyLink(activity, section, item, url, navFrom)
        })
    }

    private fun copyLink(activity: FlipboardActivity, section: Section, item: FeedItem, link: String, navFrom: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The clip's label is the item title; the clip's text is the link.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(item.title, link))
        AndroidUtil.showToast(activity, activity.getString(R.string.link_copied))
    }

    /** Opens the page of [item] in the browser. */
    @JvmStatic
    fun openInBrowser(activity: Activity, item: FeedItem) {
        // An item without a source link opens nothing.
        item.sourceURL?.let { ActivityUtil.openUrl(activity, it, null, null) }
    }

    /** Takes [item] out of the magazine [section] on the server; done, the item leaves the magazine's pages. */
    @JvmStatic
    fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        ShareHelper.removeItemFromMagazine(section, item, object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun onResult(result: Map<String, Any>) {
                // The section's list and the event bus are touched on the main thread, because the
                // result can come on another.
                FlipboardManager.instance.runOnMainThread(Runnable {
                    section.items.remove(item)
                    val user = FlipboardManager.instance.user
                    // The item is removed from the local section as well, and ItemHidden lets
                    // listeners drop it.
                    user.eventBus.post(User.ItemHidden(user, item))
                    AndroidUtil.showToast(activity, activity.getString(R.string.removed_from_magazine))
                })
            }

            override fun onError(message: String) {
                FlipboardManager.instance.runOnMainThread(Runnable { FLToast.showError(activity, message) })
            }
        })
    }

    /** Makes [item] the cover of the magazine [section] (its owner's choice). */
    @JvmStatic
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // With no magazine target for this section and item, nothing is sent.
        val target = FlipboardUtil.getMagazineTarget(section, item) ?: return
        FlapClient.client.promoteToCover(target, item.id).subscribeOnIo().observeOnMain().subscribe(object : ObserverAdapter<FlapObjectResult<String>>() {
            override fun onNext(response: FlapObjectResult<String>) {
                if (response.success) {
                    AndroidUtil.showToast(activity, activity.getString(R.string.promoted_to_cover))
                    UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
                            .set(UsageEvent.CommonEventData.item_id, item.id)
                            .set(UsageEvent.CommonEventData.section_id, section.sectionId)
                            .set(UsageEvent.CommonEventData.method, method)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                } else {
                    // The server's own message is shown when it gives one, else the generic error.
                    FLToast.showError(activity, response.errormessage ?: activity.getString(R.string.error_generic_item_action))
                }
            }
        })
    }

    /** Saves [item]'s page to the user's read-later service. */
    @JvmStatic
    fun readLater(activity: FlipboardActivity, item: FeedItem) {
        // Without a read-later service nothing is saved.
        val service = FlipboardManager.instance.user.service ?: return
        FlapClient.client.readLater(service.id, item.sourceURL).subscribeOnIo().observeOnMain().subscribe(object : ObserverAdapter<FlapObjectResult<Any>>() {
            override fun onNext(response: FlapObjectResult<Any>) {
                // A refusal shows the generic error instead of the saved message.
                AndroidUtil.showToast(activity, activity.getString(if (response.success) R.string.saved_to_read_later_format else R.string.error_generic_item_action, service.displayName()))
            }
        })
    }

    /** Reports items to the server. */
    object Reporter {
        /**
         * Asks the user to confirm reporting [item] of [section] as [type]; confirmed, the report
         * goes to the server and [confirmed] hears of it, and with [thank] the user is thanked.
         * Cancelled, [cancelled] hears of it.
         */
        @JvmStatic
        fun showReportDialog(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, thank: Boolean,
                             confirmed: View.OnClickListener, cancelled: View.OnClickListener) {
            val dialog = FLAlertDialogFragment()
            dialog.setTitleResource(R.string.report_content)
            dialog.setMessageResource(R.string.report_dialog_message)
            dialog.setPositiveButton(R.string.report_content)
            dialog.setNegativeButton(R.string.cancel)
            dialog.listener = object : FLDialogAdapter() {
                override fun onPositiveClicked(dialog: DialogFragment) {
                    // The report is sent and [confirmed] is told without waiting for the answer,
                    // so a failed report still counts as confirmed.
                    FlapClient.client.flagItem(item.socialId, section.sectionId, item.sourceURL, type).subscribeOnIo().observeOnMain()
                            .subscribe(object : ObserverAdapter<FlapObjectResult<Any>>() {
                                override fun onNext(response: FlapObjectResult<Any>) {
                                    if (thank && response.success) AndroidUtil.showToast(activity, activity.getString(R.string.report_thanks))
                                }
                            })
                    // The listeners get no view (null).
                    confirmed.onClick(null)
                }

                override fun onNegativeButtonClicked(dialog: DialogFragment) {
                    cancelled.onClick(null)
                }
            }
            dialog.show(activity.supportFragmentManager, "report")
        }
    }
}
