/*
 * Decides what a tap on a feed item opens. handleItemClick first tracks any ad click, then tries
 * an ad deep link, and stops there if the link resolves to an intent. Otherwise it takes the first
 * matching branch: a section item, an album, a status, a detail pager, a video, or a single detail
 * screen. launchItemActivity starts the detail screens and makes sure the tapped item can be found
 * in its section first. Section covers get only the ad tracking and deep-link step.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.view.View

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.SocialHelper
import flipboard.util.VideoUtil

fun handleItemClick(item: FeedItem, section: Section, groups: List<Group>, pagesSinceLastAd: Int, activity: FlipboardActivity, navigationWithoutModal: Boolean, theView: View?) {
    val ad = item.flintAd
    if (ad != null) {
        // Tracked before any other step, so deep-link ads count a click even when no screen opens
        // from the later branches.
        FLAdManager.trackAdClick(ad.click_value, ad.click_tracking_urls)
    }
    if (item.flintAd?.deeplink_ads == true) {
        val intent = AndroidUtil.getIntentForUrl(activity, item.sourceURL, null, null)
        // If no intent can be built for the URL, the tap falls through to normal item handling.
        if (intent != null) {
            activity.startActivity(intent)
            return
        }
    }


    if (!item.isSectionCover) {
        if (item.isSection && item.section != null) {
            var subSection: Section?
            val link = item.detailSectionLink
            // getSectionForLink's result is dereferenced with !! below, so a null result throws
            // when the section is opened.
            subSection = FlipboardManager.instance.user.getSectionForLink(link
            )

            // For ads, the sub-section carries ad tracking values: the ad id, the usage type as
            // its title, the parent section's remote id as its subtitle, and the ad's impression
            // metrics.
            if (item.flintAd != null) {
                val ad = item.flintAd!!
                subSection!!.adId = ad.ad_id
                subSection.title = UsageHelper.getUsageType(ad)
                subSection.subtitle = section.tocSection.remoteid
                subSection.adImpressionValues = ad.metricValues
            }

            ActivityUtil.openSection(activity, subSection!!, "section_item")
        } else if (item.isAlbum) {
            SocialHelper.openDetail(item, activity, "item-album")
        } else if (item.isStatus) {
            SocialHelper.openComments(item, section, activity, "layout_item")
        } else {
            val prefs = FlipboardManager.instance.settingsPreferences
            // On tablets, or when the setting is on, the detail screen gets the ids of every item
            // in the given groups, so the user can page between items.
            if (prefs.getBoolean("detail_to_detail_on_phone", false) || FlipboardApplication.instance.isTablet) {
                val items = mutableListOf<FeedItem>()
                for (group in groups) {
                    items.addAll(group.items)
                }
                // Items without a type are dropped, as are section and status items.
                items.retainAll { it.type != null && !it.isSection && !it.isStatus }

                // Albums add at most their first five children. Items with an id add themselves,
                // and the rest add their referredByItems. For example, an album of 8 plus one
                // plain item gives 6 entries.
                val detailItems = items.flatMap {
                    if (it.isAlbum) {
                        if (it.items != null) {
                            it.items!!.take(5)
                        } else {
                            emptyList()
                        }
                    } else if (it.id != null) {
                        listOf(it)
                    } else {
                        it.referredByItems ?: emptyList()
                    }
                }
                // Entries without ids are dropped.
                val ids: Array<String> = detailItems.mapNotNull { it.id }.toTypedArray()
                val intent = ActivityUtil.createDetailIntent(activity, item.id, section.tocSection.remoteid, false, true, "layout")
                intent.putExtra("extra_item_ids", ids)
                launchItemActivity(intent, item, section, pagesSinceLastAd, activity, theView)
                return
            }
            if (item.isVideo) {
                VideoUtil.playVideo(activity, section, item, true)
                return
            }
            if (item.isRoundUp) {
                UsageHelper.logItemClick(section, item, 0)
            }
            val intent = ActivityUtil.createDetailIntent(activity, item.id, section.tocSection.remoteid, ActivityUtil.shouldShowSingleItem(activity, item), true, "layout")
            // These extras are added only when navigation skips the modal flow.
            if (navigationWithoutModal) {
                intent.putExtra("launched_by_flipboard_activity", false)
                intent.putExtra("opened_from_seneca", true)
            }
            launchItemActivity(intent, item, section, pagesSinceLastAd, activity, theView)
        }
    }

}

/**
 * Adds the pages-since-last-ad count, then starts the item screen. On tablets with a source view,
 * it scales up from that view's bounds. On phones, image items slide in from the right.
 */
private fun launchItemActivity(intent: Intent, item: FeedItem, section: Section, pagesSinceLastAd: Int, context: FlipboardActivity, theView: View?) {
    intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
    // The item is added to the section's pending items when the section doesn't have it, so the
    // opened screen can find it by id.
    if (section.findItemById(item.id) == null) {
        section.addPendingItems(listOf(item))
    }
    if (FlipboardApplication.instance.isTablet && theView != null) {
        val options = ActivityOptions.makeScaleUpAnimation(theView, 0, 0, theView.width, theView.height).toBundle()
        ActivityUtil.startItemActivityWithOptions(context, item, section, intent, REQUEST_CODE_ITEM, options)
    } else {
        ActivityUtil.startItemActivity(context, item, section, intent, REQUEST_CODE_ITEM)

        if (item.isImage) {
            context.overridePendingTransition(R.anim.slide_in_right, 0)
        }
    }
}
