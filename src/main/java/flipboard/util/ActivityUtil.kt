package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.FlavorModule
import android.os.Bundle
import flipboard.toolbox.applySchedulers
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionActivity
import flipboard.io.UserDataCache
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.model.Ad
import flipboard.service.ConfigManager
import flipboard.service.Section

/**
 * Starts the app's screens.
 */
object ActivityUtil {
    /** The item detail screen, DetailActivity. */
    private const val DETAIL_ACTIVITY = "flipboard.activities.DetailActivity"

    /**
     * The intent carries only the section id. A section the user doesn't follow is therefore kept
     * in UserDataCache first, so the opened screen can find it by that id.
     */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String?) {
        if (FlipboardManager.instance.user.findSection(section.sectionId) == null) UserDataCache.keepSection(section)
        context.startActivity(createSectionIntent(context, section.sectionId, navFrom))
    }

    /** Opens the sign-in screen. */
    @JvmStatic
    fun openLogin(activity: Activity, navFrom: String?) {
        // Passes -1 where openLoginForResult passes the caller's request code.
        AccountLoginActivity.startForResult(activity, false, false, navFrom, -1)
    }

    /** Opens the sign-in screen, whose result comes back to [activity] under [requestCode]. */
    @JvmStatic
    fun openLoginForResult(activity: Activity, requestCode: Int) {
        AccountLoginActivity.startForResult(activity, false, false, null, requestCode)
    }

    /** Opens the search screen. */
    @JvmStatic
    fun openSearch(activity: Activity, navFrom: String?) {
        // The screens here all take where the user came from under "extra_nav_from".
        activity.startActivity(Intent(activity, SearchPhoneActivity::class.java).putExtra("extra_nav_from", navFrom))
    }

    /** An intent for the detail of item [itemId] of section [sectionId]; [singleItem]: without the items around it. */
    @JvmStatic
    fun createDetailIntent(context: Context, itemId: String?, sectionId: String?, singleItem: Boolean, fromSection: Boolean, navFrom: String?): Intent =
            Intent().setClassName(context, DETAIL_ACTIVITY)
                    .putExtra("extra_current_item", itemId)
                    .putExtra("extra_section_id", sectionId)
                    .putExtra("extra_single_item", singleItem)
                    .putExtra("extra_from_section", fromSection)
                    .putExtra("extra_nav_from", navFrom)

    /** Items that stand alone (no section around them to page through) open by themselves. */
    @JvmStatic
    fun shouldShowSingleItem(activity: Activity, item: FeedItem): Boolean = item.flintAd != null

    /**
     * Same as startItemActivityWithOptions with no options bundle.
     */
    @JvmStatic
    fun startItemActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        startItemActivityWithOptions(activity, item, section, intent, requestCode, null)
    }

    /**
     * Records the item and section before starting, so a crash in the opened screen is reported
     * with them.
     */
    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        FlipboardManager.instance.crashInfo.lastItemId = item.id
        FlipboardManager.instance.crashInfo.lastSectionId = section.sectionId
        activity.startActivityForResult(intent, requestCode, options)
    }

    /** An intent for the home carousel showing the section [sectionId]. */
    @JvmStatic
    fun createSectionIntent(context: Context, sectionId: String, navFrom: String?): Intent =
            if (sectionId == Section.COVER_STORIES_ID || FlipboardManager.instance.user.findSection(sectionId) != null) {
                // The carousel is given "" for a null navFrom; SectionActivity below gets the null
                // as it is.
                HomeCarouselActivity.newIntent(context, navFrom.orEmpty(), HomeCarouselActivity.Action.ShowSection(sectionId))
            } else {
                // A section that the carousel doesn't hold opens on its own screen.
                Intent(context, SectionActivity::class.java).putExtra("extra_section_id", sectionId).putExtra("extra_nav_from", navFrom)
            }

    /** Opens [url] in the app that handles it; [ad] and [section] are where the link was found. */
    @JvmStatic
    fun openUrl(context: Context, url: String, ad: Ad?, section: Section?) {
        // ad and section are not used. With no app to handle the URL, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the page of the licenses of the software in the app (config LicensesURLString), if there is one. */
    @JvmStatic
    fun openLicenses(context: Context, navFrom: String?) {
        // With no licenses URL in the config this does nothing; navFrom is not used.
        ConfigManager.getConfigSetting().LicensesURLString?.let { openUrl(context, it, null, null) }
    }

    /** Opens the composer that flips a page into the magazine [remoteid] ([profile] is its owner's profile). */
    @JvmStatic
    fun openFlipCompose(activity: Activity, profile: FeedSectionLink?, remoteid: String) {
        // profile is not used; only the magazine id is passed, under "remoteId".
        activity.startActivity(Intent(activity, flipboard.activities.WebViewActivity::class.java).putExtra("remoteId", remoteid))
    }

    /** Lists the magazines of the person whose profile [section] is. */
    @JvmStatic
    fun showMagazines(context: Context, section: Section, navFrom: String?) {
        // Whose magazines are listed comes from the section's tocSection userid.
        context.startActivity(flipboard.activities.ContentDrawerTabletActivity.createIntent(context, flipboard.activities.ContentDrawerTabletActivity.LIST_MAGAZINES, section.tocSection.userid, navFrom))
    }

    /** Lists the favorite sections of user [userid]. */
    @JvmStatic
    fun showFavorites(context: Context, userid: String?, navFrom: String?) {
        context.startActivity(flipboard.activities.ContentDrawerTabletActivity.createIntent(context, flipboard.activities.ContentDrawerTabletActivity.LIST_FAVORITES, userid, navFrom))
    }

    /** Opens the detail of [item] of [section]. */
    @JvmStatic
    fun openItem(context: Context, item: FeedItem, section: Section, navFrom: String?) {
        // Opens with the items around it (singleItem false), as coming from a section.
        context.startActivity(createDetailIntent(context, item.id, section.sectionId, false, true, navFrom))
    }

    /** The first screen of a user who has not finished the first launch. */
    @JvmStatic
    fun getFirstLaunchIntent(context: Context): Intent = FlavorModule.createFirstLaunchIntent(context)

    /** Shows the people who follow the user [uid], where the user can find friends to follow. */
    @JvmStatic
    fun openFindFriends(activity: Activity, uid: String, navFrom: String?) {
        // navFrom is not used.
        val dialog = android.support.design.widget.BottomSheetDialog(activity)
        dialog.setContentView(flipboard.gui.userlist.FollowersPresenter(activity, uid, null).contentView)
        dialog.show()
    }

    /** Opens the section (a user's profile, a magazine, a topic) that [link] leads to. */
    @JvmStatic
    fun openSectionLink(context: Context, link: FeedSectionLink, navFrom: String?) {
        // Goes through openSection, so a section the user doesn't follow is kept in the cache
        // before it opens.
        openSection(context, Section(link.remoteid, link.feedType, link.title, "flipboard", link.image, false), navFrom)
    }

    /** Lists the people who contribute to the magazine [remoteid] in a sheet; a tap on one opens the person's profile. */
    @JvmStatic
    fun openMagazineContributors(context: Context, remoteid: String, navFrom: String?) {
        val adapter = flipboard.gui.userlist.UserListAdapter()
        // A tap on a contributor opens that person's profile with the same navFrom.
        adapter.onSectionLinkClick = { link -> openSectionLink(context, link, navFrom) }
        val list = android.support.v7.widget.RecyclerView(context)
        list.layoutManager = android.support.v7.widget.LinearLayoutManager(context)
        list.adapter = adapter
        val dialog = android.support.design.widget.BottomSheetDialog(context)
        dialog.setContentView(list)
        // The sheet shows empty at first; contributors are appended as each result arrives.
        dialog.show()
        flipboard.service.FlapClient.client.magazineContributors(remoteid).applySchedulers()
                .subscribe(object : flipboard.toolbox.rx.ObserverAdapter<flipboard.model.UserListResult>() {
                    // A result with no items appends an empty list.
                    override fun onNext(result: flipboard.model.UserListResult) = adapter.appendItems(result.items.orEmpty(), false)
                })
    }
}
