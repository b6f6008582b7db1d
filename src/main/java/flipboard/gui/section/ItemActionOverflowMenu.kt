/*
 * Builds the overflow action sheet for one feed item in a section, plus the chain of sub-sheets it
 * opens. showOverflowMenu logs the tap and then adds entries based on the item's capabilities, the
 * current user and the section owner; each entry's lambda runs only when tapped. The show-less
 * entry opens a second sheet whose choices open further topic-picking sheets, and both sheets
 * reach showReportItemSubmenu, which leads to the two report-dialog helpers. Outcomes are logged
 * through submitShowLessEvent and submitReportEvent, and local reactions are posted as
 * ItemActionEvents on the user's event bus. The constructor's navFrom tags events raised inside
 * the sheets, while openNavFrom tags only the opening tap.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View

import com.flipboard.bottomsheet.commons.MenuSheetView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActionItemViewHolder
import flipboard.util.ActionSheet
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtil
import flipboard.util.ImageSave
import flipboard.util.SocialHelper

import rx.schedulers.Schedulers

/**
 * Implements the ActionSheet that comes up when tapping "More" for a FeedItem.
 */
class ItemActionOverflowMenu(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val feedItem: FeedItem,
        private val navFrom: String
) {
    private val sheetView: MenuSheetView? = null

    /**
     * Shows the overflow menu of actions for the feed item.
     */
    fun showOverflowMenu(openNavFrom: String) {
        // The tap is logged with the caller-supplied openNavFrom, not the constructor's navFrom,
        // and it is submitted before the type check below, so it is recorded even when no menu
        // appears.
        val tapEvent = UsageHelper.createUsageEvent(UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_item_overflow, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, openNavFrom)
        tapEvent.submit()

        // An item without a type gets no menu at all; the method returns after logging the tap.
        if (feedItem.type == null) {
            return
        }
        val builder = ActionSheet.create(activity)

        // Add actions to builder
        val itemForFlipboardLike = feedItem.itemForFlipboardLike
        if (itemForFlipboardLike != null) {
            val liked = feedItem.primaryItem.isLiked()
            // The current like state selects the label, icon and tint together: a liked item shows
            // the selected thumbs-up in red, otherwise the plain one in black.
            builder.addActionFromResources(if (liked) R.string.share_rate_up_selected else R.string.share_rate_up, 0, if (liked) R.drawable.ic_thumbs_up_grey_selected else R.drawable.ic_thumbs_up_grey, if (liked) R.color.red else R.color.black, false, null, false) {
                SocialHelper.likeItemWithPrompt(activity, section, feedItem, itemForFlipboardLike, navFrom)
            }
        }

        // Opens a nested show-less sheet instead of acting at once; the tap_show_less event here
        // records only the tap, and the outcome is logged later through submitShowLessEvent.
        builder.addActionFromResources(R.string.share_rate_off, 0, R.drawable.ic_thumbs_down_grey, 0, false, null, false) {
            val disinterestEvent = UsageHelper.createUsageEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_show_less,
                    section,
                    feedItem,
                    null
            )
            disinterestEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            disinterestEvent.submit()
            val showLessBuilder = ActionSheet.create(activity)

            showLessBuilder.addActionFromResources(R.string.disinterested, 0, 0, 0, false, null, false) {
                // Records a negative preference for the item's source domain on the io scheduler.
                // The request is fire-and-forget, and this code does not look at its result.
                FlapClient.client
                        .negativePreferences("url", feedItem.sourceDomain, section.tocSection.remoteid, System.currentTimeMillis(), false)
                        .subscribeOn(Schedulers.io())
                        .subscribe(SubscriberAdapter())
                // When the item has related topics, a third sheet lets the user pick the ones to
                // drop, and DISINTEREST is posted only on confirm. Without topics, it is posted at
                // once.
                if (feedItem.relatedTopics.isNotEmpty()) {
                    // An insertion-ordered set, so the confirm step joins names in the order they
                    // were picked. For example, picking A, then B, then unpicking A leaves "B".
                    val topicsToDeselect = LinkedHashSet<FeedSectionLink>()
                    val uninterestingTopicBuilder = ActionSheet.create(activity)
                    uninterestingTopicBuilder.addHeader(R.string.what_didnt_you_like_title)
                    for (topic in feedItem.relatedTopics) {
                        val actionView = uninterestingTopicBuilder.inflateActionView(R.layout.action_item_view_topic)
                        val label = actionView.findViewById(R.id.label) as FLTextView
                        label.text = topic.title
                        val button = actionView.findViewById(R.id.action) as FLTextView
                        button.setText(R.string.deselect_title)
                        button.setOnClickListener {
                            // The row view's own selected flag holds the toggle state; label
                            // colour, button text and set membership are all derived from it after
                            // the flip.
                            actionView.isSelected = !actionView.isSelected
                            val isSelected = actionView.isSelected
                            label.setTextColor(ContextCompat.getColor(activity, if (isSelected) R.color.red else R.color.black))
                            button.text = activity.resources.getString(if (isSelected) R.string.topic_not_interesting else R.string.deselect_title)
                            if (isSelected) {
                                topicsToDeselect.add(topic)
                            } else {
                                topicsToDeselect.remove(topic)
                            }
                        }
                        uninterestingTopicBuilder.addView(actionView)
                    }
                    uninterestingTopicBuilder.setConfirmClickListener(View.OnClickListener {
                        // Null titles become empty strings, so topics titled "Art" and null join
                        // as "Art,".
                        val topicNames = topicsToDeselect.joinToString(",") { it.title.orEmpty() }
                        // Success is logged only when at least one topic was picked, but the
                        // DISINTEREST post below happens on every confirm, even with nothing
                        // selected.
                        submitShowLessEvent(topicsToDeselect.isNotEmpty(), "not_interesting", topicNames, navFrom)
                        for (topic in topicsToDeselect) {
                            // One negative-preference request is sent per picked topic, keyed by
                            // the topic's remote id and the section's remote id.
                            FlapClient.client
                                    .negativePreferences(
                                            "topic",
                                            topic.remoteid,
                                            section.tocSection.remoteid,
                                            System.currentTimeMillis(),
                                            false)
                                    .subscribe(SubscriberAdapter())
                        }
                        FlipboardManager.instance.user.eventBus.post(User.ItemActionEvent(User.ItemActionMessage.DISINTEREST, feedItem))
                        uninterestingTopicBuilder.dialog.dismiss()
                    })
                    uninterestingTopicBuilder.show()
                } else {
                    FlipboardManager.instance.user.eventBus.post(User.ItemActionEvent(User.ItemActionMessage.DISINTEREST, feedItem))
                }
            }
            // Builds the list of topics the item can be flagged as off-topic for, starting from
            // its related topics.
            val reportableTopics = feedItem.relatedTopics.map {
                Reportable(it.remoteid, it.title.orEmpty())
            }.toMutableList()
            // The section's root topic is offered first
            val rootTopic = section.meta2.rootTopic
            if (rootTopic != null) {
                // The section's title labels the root topic, falling back to an ellipsis character
                // when the section has no title.
                reportableTopics.add(0, Reportable(rootTopic, section.title ?: "\u2026"))
            }
            // distinctBy keeps the first entry for each remote id, so the root entry wins over a
            // duplicate. Related [t1 "Art", t2 "Music"] with root t2 titled "Sounds" gives [t2
            // "Sounds", t1 "Art"].
            val topicsToReport = reportableTopics.distinctBy { it.remoteId }
            // The off-topic choice is offered only if at least one topic remains after
            // de-duplication.
            if (topicsToReport.isNotEmpty()) {
                showLessBuilder.addActionFromResources(R.string.off_topic, 0, 0, 0, false, null, false) {
                    val topicsToFlag = LinkedHashSet<Reportable>()
                    val offTopicBuilder = ActionSheet.create(activity)

                    offTopicBuilder.addHeader(R.string.select_topic_dialog_title)
                    for (topic in topicsToReport) {
                        offTopicBuilder.addAction(
                                Format.format(activity.resources.getString(R.string.off_topic_theme, topic.title)),
                                null,
                                0,
                                0,
                                null,
                                0,
                                false,
                                {
                                    // The click callback receives the row's view holder, and
                                    // selection is toggled on its itemView, as in the topic sheet
                                    // above.
                                    val viewHolder = it as ActionItemViewHolder
                                    viewHolder.itemView.isSelected = !viewHolder.itemView.isSelected
                                    val isSelected = viewHolder.itemView.isSelected
                                    viewHolder.titleView.setTextColor(ContextCompat.getColor(activity, if (isSelected) R.color.red else R.color.dark_text))
                                    viewHolder.selectedIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                                    if (isSelected) {
                                        // Reportable has no custom equality, so the set matches by
                                        // instance; this works because each closure adds and
                                        // removes the same topic object.
                                        topicsToFlag.add(topic)
                                    } else {
                                        topicsToFlag.remove(topic)
                                    }
                                })
                    }
                    offTopicBuilder.setConfirmClickListener(View.OnClickListener {
                        val topicNames = topicsToFlag.joinToString(",") { it.title }
                        submitShowLessEvent(topicsToFlag.isNotEmpty(), "off_topic", topicNames, navFrom)
                        for (topic in topicsToFlag) {
                            // Each flagged topic sends its own flag request with the item's social
                            // id, source URL and the "offtopic" reason.
                            FlapClient.client
                                    .flagItem(feedItem.socialId, topic.remoteId, feedItem.sourceURL, "offtopic")
                                    .subscribe(SubscriberAdapter())
                        }
                        // Unlike the disinterest path, OFF_TOPIC is posted only when something was
                        // flagged; the sheet is dismissed in both cases.
                        if (topicsToFlag.isNotEmpty()) {
                            FlipboardManager.instance.user.eventBus.post(User.ItemActionEvent(User.ItemActionMessage.OFF_TOPIC, feedItem))
                        }
                        offTopicBuilder.dialog.dismiss()
                    })
                    offTopicBuilder.show()
                }
            }
            // Muting by domain is offered only for a non-empty source domain; the same guard and
            // listeners are used for the main-sheet mute entry further down.
            if (!feedItem.sourceDomain.isNullOrEmpty()) {
                showLessBuilder.addAction(
                        Format.format(activity.getString(R.string.dont_show_more_from, feedItem.sourceDomain)),
                        null,
                        0,
                        0,
                        null,
                        0,
                        false,
                        {
                            // muteSource receives both listeners. This one logs a successful
                            // mute_domain show-less and posts MUTED_ITEM, while the other logs the
                            // same method as unsuccessful.
                            val snackclick = View.OnClickListener {
                                submitShowLessEvent(true, "mute_domain", null, navFrom)
                                FlipboardManager.instance.user.eventBus.post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, feedItem))
                            }
                            val cancelclick = View.OnClickListener {
                                submitShowLessEvent(false, "mute_domain", null, navFrom)
                            }
                            SocialHelper.muteSource(activity, feedItem, snackclick, cancelclick)
                        })
            }

            showLessBuilder.addActionFromResources(R.string.report_content, 0, 0, 0, false, null, false) {
                showReportItemSubmenu()
            }

            // Backing out of the show-less sheet logs an unsuccessful show-less with no method or
            // target.
            showLessBuilder.setOnCancelListener(DialogInterface.OnCancelListener {
                submitShowLessEvent(false, null, null, navFrom)
            })
            showLessBuilder.show()
        }
        if (feedItem.canShareLink) {
            builder.addActionFromResources(R.string.copy_link, 0, R.drawable.ic_content_copy_grey, 0, false, null, false) {
                SocialHelper.shareOnService(activity, activity.contentView, section, feedItem, navFrom)
            }
        }
        if (feedItem.canShareUrl()) {
            builder.addActionFromResources(R.string.share, 0, R.drawable.ic_share, 0, false, null, false) {
                // When the messenger proxy is enabled it takes over sharing completely, and the
                // generic share flow is skipped.
                if (FacebookMessengerProxy.isEnabled) {
                    FacebookMessengerProxy.shareItem(section, feedItem)
                } else {
                    SocialHelper.shareItem(activity, section, feedItem, navFrom)
                }
            }
        }
        builder.addActionFromResources(R.string.view_on_web, 0, R.drawable.ic_web, 0, false, null, false) {
            SocialHelper.openInBrowser(activity, feedItem)
            // This event passes the item's service where the other events pass null, and it is
            // submitted after the browser is asked to open.
            UsageHelper.createUsageEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_view_on_web,
                    section,
                    feedItem,
                    feedItem.service)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
        }

        if (feedItem.canSaveImage()) {
            builder.addActionFromResources(R.string.download_image, 0, R.drawable.ic_cloud_download_grey, 0, false, null, false) {
                ImageSave.requestSaveImage(activity, feedItem, section)
            }
        }
        builder.addActionFromResources(R.string.report_content, 0, R.drawable.ic_report_grey, 0, false, null, false) {
            showReportItemSubmenu()
        }

        val user = FlipboardManager.instance.user
        val canEditSection = section.isOwnedBy(user)
        val isAuthor = feedItem.isAuthor(user)
        // Removal needs section ownership or authorship, plus a non-null item title from
        // FlipboardUtil; if the title is null, neither entry in this block is added.
        if ((canEditSection || isAuthor) && FlipboardUtil.getItemTitle(section, feedItem) != null) {
            builder.addActionFromResources(R.string.remove_from_magazine, 0, R.drawable.ic_delete_grey, 0, false, null, false) {
                SocialHelper.removeFromMagazine(activity, feedItem, section)
            }
            // Promoting to cover is narrower than removal: being the item's author alone is not
            // enough.
            if (canEditSection) {
                builder.addActionFromResources(R.string.promote_to_cover, 0, R.drawable.ic_pencil_grey, 0, false, null, false) {
                    SocialHelper.promoteToCover(activity, feedItem, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
                }
            }
        }

        SocialHelper.manager.refresh()

        // Read-later needs a logged-in user whose service has a display name, and that name is
        // inserted into the entry's title.
        if (User.isLoggedIn()) {
            val service = user.service
            if (service != null && service.displayName() != null) {
                val title = Format.format(activity.getString(R.string.read_later_title), service.displayName())
                builder.addAction(title, null, icon = ContextCompat.getDrawable(activity, R.drawable.ic_read_them_later_grey), iconTint = 0, dismissOnClick = false, onActionClickListener = {
                    SocialHelper.readLater(activity, feedItem)
                    UsageHelper.createUsageEvent(
                            UsageEvent.EventCategory.item,
                            UsageEvent.EventAction.read_later,
                            section,
                            feedItem,
                            feedItem.service)
                            .submit()
                })
            }
        }
        if (!feedItem.sourceDomain.isNullOrEmpty()) {
            builder.addActionFromResources(R.string.mute_domain_title, 0, R.drawable.ic_mute_grey, 0, false, null, false) {
                val snackclick = View.OnClickListener {
                    val rxbus = FlipboardManager.instance.user.eventBus
                    submitShowLessEvent(true, "mute_domain", null, navFrom)
                    rxbus.post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, feedItem))
                }
                val cancelclick = View.OnClickListener {
                    submitShowLessEvent(false, "mute_domain", null, navFrom)
                }
                SocialHelper.muteSource(activity, feedItem, snackclick, cancelclick)
            }
        }
        if (sheetView != null) {
            builder.addActionFromResources(R.string.view_comments_on_web, 0, R.drawable.ic_comment_grey, 0, false, null, false) {
                activity.bottomSheet.setPeekSheetTranslation(0f)
                activity.bottomSheet.showWithSheetView(sheetView)
                activity.hideSheet()
            }
        }

        // Show
        builder.show()
    }

    /**
     * Logs tap_report and opens the report categories. Every leaf ends in showReportDialog or
     * showReportDialogWithLink, passing a server type and a separate usage type; for example, the
     * spam entry sends "intrusiveads" but logs "intrusive_ad".
     */
    fun showReportItemSubmenu() {
        UsageHelper.createUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_report,
                section,
                feedItem,
                null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()

        val reportBuilder = ActionSheet.create(activity)
        reportBuilder.addActionFromResources(R.string.report_offensive_content, 0, 0, 0, false, null, false) {
            showReportDialog("offensive", "offensive")
        }
        reportBuilder.addActionFromResources(R.string.report_not_safe_for_work, 0, 0, 0, false, null, false) {
            showReportDialog("nsfw", "nsfw")
        }
        reportBuilder.addActionFromResources(R.string.report_objectionable_content, 0, 0, 0, false, null, false) {
            showReportDialog("objectionable", "objectionable")
        }
        reportBuilder.addActionFromResources(R.string.not_owned_content, 0, 0, 0, false, null, false) {
            val notOwnedBuilder = ActionSheet.create(activity)
            notOwnedBuilder.addActionFromResources(R.string.not_owned_content_trademark, 0, 0, 0, false, null, false) {
                showReportDialogWithLink("infringe/trademark", "infringe_ip", "https://info.example/trademark/")
            }
            notOwnedBuilder.addActionFromResources(R.string.not_owned_content_copyright, 0, 0, 0, false, null, false) {
                showReportDialogWithLink("infringe/copyright", "infringe_copyright", "https://info.example/copyright/")
            }
            // Cancelling either this sheet or the category sheet logs a failed report with no
            // target id.
            notOwnedBuilder.setOnCancelListener(DialogInterface.OnCancelListener {
                submitReportEvent(false, null, navFrom)
            })
            notOwnedBuilder.show()
        }
        reportBuilder.addActionFromResources(R.string.report_dialog_spam_button, 0, 0, 0, false, null, false) {
            showReportDialog("intrusiveads", "intrusive_ad")
        }
        reportBuilder.setOnCancelListener(DialogInterface.OnCancelListener {
            submitReportEvent(false, null, navFrom)
        })
        reportBuilder.show()
    }

    /**
     * Confirming logs a successful report with usageType as its target id, and cancelling logs a
     * failed one. The dialog itself and the report request are left to SocialHelper.Reporter.
     */
    fun showReportDialog(type: String, usageType: String) {
        val confirmClickListener = View.OnClickListener {
            submitReportEvent(true, usageType, navFrom)
        }

        val cancelClickListener = View.OnClickListener {
            submitReportEvent(false, usageType, navFrom)
        }

        SocialHelper.Reporter.showReportDialog(activity, section, feedItem, type, true, confirmClickListener, cancelClickListener)
    }

    fun showReportDialogWithLink(type: String, usageType: String, url: String) {
        // On confirm, a snackbar opens the given URL only once it is dismissed, but the success
        // event is submitted right away, before that happens.
        val confirmClickListener = View.OnClickListener {
            FlipboardUtil.showSnackbar(activity.contentView, activity,
                    R.string.found_link_not_owned_content, object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    ActivityUtil.openUrl(activity, url, null, null)
                }
            })
            submitReportEvent(true, usageType, navFrom)
        }

        val cancelClickListener = View.OnClickListener {
            submitReportEvent(false, usageType, navFrom)
        }

        // Same as showReportDialog except for the false fifth argument and the URL step on
        // confirm.
        SocialHelper.Reporter.showReportDialog(activity, section, feedItem, type, false, confirmClickListener, cancelClickListener)
    }

    /**
     * Used to submit event details for whether the user successfully reported an item.
     */
    private fun submitReportEvent(success: Boolean, targetId: String?, navFrom: String?) {
        val reportEvent = UsageHelper.createUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.report,
                section,
                feedItem,
                null
        )
        // Success is stored as 1 or 0. The target id is set even when null, unlike in
        // submitShowLessEvent.
        reportEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        reportEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        reportEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        reportEvent.submit()
    }

    /**
     * Used to submit event details for whether user successfully marked an item as "show less".
     */
    private fun submitShowLessEvent(success: Boolean, method: String?, targetId: String?, navFrom: String?) {
        val reportEvent = UsageHelper.createUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.show_less,
                section,
                feedItem,
                null
        ).set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        // A null or empty target id is left off the event entirely, so the method-only mute and
        // cancel events carry no target.
        if (!targetId.isNullOrEmpty()) {
            reportEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        reportEvent.submit()
    }

    /**
     * Pairs a topic's remote id with the title shown in the off-topic sheet. It is a plain class,
     * so equality is by instance.
     */
    class Reportable(val remoteId: String, val title: String)
}
