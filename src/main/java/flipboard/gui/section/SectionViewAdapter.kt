/*
 * Turns a section's list of groups into pages for a FlipView. Each position in groups becomes
 * either a section cover view or a SectionPage. getPageForGroup builds the page, and
 * getViewForItem picks one view per item, calling itself to fill wrapper views. instantiateItem
 * then sets up the page's header: cover, topic or profile styling, a franchise header, and a
 * toolbar that is either taken from a shared pool or inflated fresh. destroyItem detaches that
 * toolbar and returns it to the pool, while ids of items hidden through the user event bus are
 * stored and passed into every page built later.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.util.ArrayMap
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.VastHelper
import flipboard.gui.board.createSectionCover
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.item.EducationModuleView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.GenericSuggestedFollowItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardCarousel
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.Reuse
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.SocialHelper
import flipboard.util.bindActivity
import flipboard.util.reportError

import java.util.LinkedHashSet

import rx.functions.Action1

/**
 * Page adapter for one section. The listeners and flags passed in are handed down to every page it
 * builds, and usageTracker may be null.
 */
class SectionViewAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val itemClickListener: View.OnClickListener,
    private val itemLongClickListener: View.OnLongClickListener,
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val mastheadClickListener: View.OnClickListener,
    private val onHorizontalPageChange: () -> Unit,
    private val navFrom: String,
    private val headerHidden: Boolean,
    private val followEnabled: Boolean,
    private val openedFromThirdParty: Boolean,
    private val usageTracker: SectionViewUsageTracker?) : FlipAdapter() {
    /**
     * One group per flip page. getCount, getItemPosition and instantiateItem all index into this
     * list, so it must be set before the FlipView asks for pages.
     */
    var groups: List<Group> = emptyList()
    /**
     * Ids collected from ItemHidden bus messages. The set is read only when a page is built, so a
     * page built before an id arrives does not see that id.
     */
    var hiddenItemIds: MutableSet<String> = LinkedHashSet()

    /**
     * Listens to the user's event bus through bindActivity with the hosting activity and records
     * the id of each hidden item; an item with a null id is skipped.
     */
    init {
        FlipboardManager.instance.user.eventBus.events().bindActivity(activity)
                .subscribe(Action1<Any> {
                    val busMessage = it as User.UserBusMessage
                    if (busMessage is User.ItemHidden) {
                        busMessage.item.id?.let { hiddenItemIds.add(it) }
                    }
                })
    }

    /**
     * Holds toolbars that destroyItem detached from their pages. instantiateItem takes one back
     * out when its light or dark style matches the page being built.
     */
    private var toolbarPool = Reuse<FLToolbar>()

    override fun getCount() = groups.size

    /**
     * Any object that is not a SectionPage is taken to be the cover view and maps to the first
     * FAVORITE_COVER group. A page maps to the index of its own group. For example, with groups
     * [cover, A, B] a page for B returns 2, and a page whose group is no longer in the list
     * returns POSITION_NONE, so the FlipView drops it.
     */
    override fun getItemPosition(obj: Any): Int {
        val position = if (obj !is SectionPage) {
            (0..groups.size - 1).firstOrNull { groups[it].type === Group.Type.FAVORITE_COVER } ?: -1
        } else {
            groups.indexOf((obj).group)
        }
        return if (position < 0) FlipAdapter.POSITION_NONE else position
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups.get(position)
        // Reset on every call before the page is built, because getPageForGroup reads
        // group.showsHeader to decide whether item areas sit under an opaque header.
        group.showsHeader = !headerHidden
        var view: View
        // The cover view is handed to the FlipView through addPageView rather than addView, and it
        // skips all of the header and toolbar setup below.
        if (group.type == Group.Type.FAVORITE_COVER) {
            view = createSectionCover(activity, container as FlipView, section)
            (container as FlipView).addPageView(view, false)
        } else {
            val page = getPageForGroup(activity, section, group, hiddenItemIds, itemClickListener,
                    itemLongClickListener, onHorizontalPageChange, usageTracker, navFrom)
            view = page
            // Only the first page can become a cover. Topic sections take precedence over profile
            // covers, and both hide the normal header and force a light, non-inverted style.
            if (position == 0) {
                if (section.isTopic) {
                    page.apply {
                        applyCoverStyle()
                        isCoverPage = true
                        showTopicHeader = true
                        showsHeader = false
                        applyInverted(false)
                    }
                } else if (section.shouldShowProfileCover()) {
                    // Profile cover: same cover styling as the topic branch, but it shows the
                    // profile header and marks the page as a profile cover, which later hides the
                    // toolbar divider.
                    page.apply { applyCoverStyle()
                        isCoverPage = true
                        showProfileHeader = true
                        isProfileCover = true
                        showsHeader = false
                        applyInverted(false)
                    }
                }
            }
            // Copies the adapter's flag and masthead listener onto every non-cover page, including
            // loading and ad pages.
            page.apply {
                openedFromThirdParty = this@SectionViewAdapter.openedFromThirdParty
                mastheadClickListener = this@SectionViewAdapter.mastheadClickListener
            }
            // All header setup runs only when the page has a header view. dividersEnabled is used
            // inverted further down: when it is true the toolbar divider is turned off. It starts
            // true for profile covers, for full-bleed pages without a header, or when the
            // hide-fullbleed-dividers preference is on.
            page.headerView?.let { pageHeaderView ->

                var dividersEnabled = page.isProfileCover
                        || !page.showsHeader && page.isFullBleed
                        || FlipboardManager.instance.settingsPreferences.getBoolean("pref_key_hide_fullbleed_dividers", false)
                // The franchise title in upper case. When it is non-empty, the page gets a
                // franchise header instead of a plain one.
                var sectionTitle: String? = null
                page.group.franchiseMeta?.let {
                    it.title?.let { sectionTitle = it.toUpperCase() }
                }
                // A light header is used when the page forces it, or when it shows a header and is
                // not a cover. This value chooses the toolbar layout, logo variant and text
                // colours.
                var lightBackground = page.forceLightHeader || page.showsHeader && !page.isCoverPage
                // Only one header kind is added, in this order of precedence: topic, then profile,
                // then franchise, then plain.
                if (page.showTopicHeader) {
                    pageHeaderView.addTopicHeader(page.section)
                } else if (page.showProfileHeader) {
                    pageHeaderView.addProfileHeader(page.section)
                } else if (!JavaUtil.isNullOrEmpty(sectionTitle)) {
                    // A franchise header always turns the toolbar divider off and forces a dark
                    // toolbar, overriding the values computed above.
                    page.group.franchiseMeta?.let {
                        pageHeaderView.addFranchiseHeader(sectionTitle!!, page.section, it.title, it.subtitle,
                                it.item.reason?.text, it.item)
                    }
                    dividersEnabled = true
                    lightBackground = false

                } else {
                    // The plain header gets the section header background only on light, non-cover
                    // pages that allow a header background.
                    if (lightBackground && !page.isCoverPage && page.useHeaderBackground) {
                        pageHeaderView.setBackgroundResource(R.drawable.background_section_header)
                    }
                }

                val user = FlipboardManager.instance.user

                // Takes the first pooled toolbar whose isLight matches lightBackground. If there
                // is none, the block below inflates and configures a new one. A reused toolbar
                // keeps the menu, title, follow and density settings made for the page it served
                // before; only the settings after this block are applied again for the current
                // page.
                val toolbar = toolbarPool.items.indexOfFirst { it is FLToolbar && it.isLight() == lightBackground }.let { index -> if (index >= 0) toolbarPool.items.removeAt(index) else null } ?: {
                    val layoutId = if (lightBackground) R.layout.toolbar_section_light else R.layout.toolbar_section_dark
                    // Inflated with the page as parent so layout parameters resolve, but not
                    // attached to it; the header view holds it instead.
                    val toolbar = LayoutInflater.from(page.context).inflate(layoutId, view as ViewGroup, false) as FLToolbar
                    pageHeaderView.toolbar = toolbar
                    toolbar.addOnMenuItemClickListener(menuItemClickListener)
                    // The overflow menu and the web-link items are added only for a logged-in
                    // user. Logged-out users get a toolbar without this menu.
                    if (User.isLoggedIn()) {
                        toolbar.addMenu(R.menu.section_overflow_menu)
                        toolbar.setMenuItemVisible(R.id.hide_section_menu_item, FlipboardApplication.instance.isTablet)
                        toolbar.setMenuItemVisible(R.id.stop_audio_menu_item, FLAudioManager.instance != null && FLAudioManager.instance.isPlaying())
                        toolbar.setMenuItemVisible(R.id.toggle_app_style_menu_item, FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TOC)
                        toolbar.setMenuItemVisible(R.id.edit_section_menu_item, false)
                        toolbar.setMenuItemVisible(R.id.create_moment_menu_item, false)

                        // Each web link for the section's content service becomes a menu item,
                        // keyed by its title's hashCode and mapped to its URL. The listener
                        // installed below looks up the clicked item in this map. Two links with
                        // equal titles share a key, so the later URL replaces the earlier one.
                        val serviceName = page.section.contentServiceName
                        val actions = ArrayMap<Int, String>()
                        for (action in user.getWebLinks(serviceName)) {
                            action.title.let {
                                toolbar.addMenuItem(it)
                                actions.put(it.hashCode(), action.url)
                            }
                        }
                        if (!actions.isEmpty()) {
                            toolbar.addOnMenuItemClickListener(applyHeaderToolbarListener(page, actions))
                        }
                    }

                    // Sets the custom title layout that titleView is later searched in for the
                    // title text, logo and chevron views.
                    toolbar.setCustomTitleView(R.layout.section_title_text_view)
                    FLToolbar.updateMenuState()

                    // The view-section item shows only on profile headers that have a profile
                    // section link. A profile with a null link logs an "unwanted" usage event, and
                    // the inline lambda returns false so the item stays hidden.
                    toolbar.setMenuItemVisible(R.id.view_section_menu_item,
                            if (page.showProfileHeader) (page.section.meta2.profileSectionLink != null || {FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "profile_has_null_profile_section_link"); false}())
                            else false)
                    // Blocking is offered for Flipboard profiles except the user's own profile. A
                    // uid that is null or "0" never counts as the owner. For example, uid "42"
                    // viewing a profile whose tocSection userid is "42" hides the item.
                    toolbar.setMenuItemVisible(R.id.block_section_menu_item, page.section.isFlipboardProfile &&
                            !(page.section.isProfile && FlipboardManager.instance.user.uid.let { it != null && it != "0" && it == page.section.tocSection.userid } ?: false))
                    // The title switches between block and unblock wording, with the section's
                    // display title as the format argument.
                    toolbar.setMenuItemTitle(R.id.block_section_menu_item, page.getContext().getString(if (page.section.isBlocked) R.string.unblock_section else R.string.block_section, page.section.displayTitle))

                    // The follow button is set up only when the section can be shown to this user;
                    // otherwise it is removed from layout.
                    if (page.section.canShowTo(user)) {
                        toolbar.setupFollowButton(page.section, page.navFrom)
                    } else {
                        toolbar.setFollowButtonVisibility(View.GONE)
                    }

                    toolbar.updateActions(true, page.mastheadDisabled, null)

                    // Without a checkout URL the buy item is hidden. This only matters when logged
                    // in, because only then was the overflow menu added.
                    if (User.isLoggedIn() && page.section.meta2.ecommerceCheckoutURL == null) {
                        toolbar.setMenuItemVisible(R.id.buy_section_menu_item, false)
                    }
                    // Builds the density item title from the localized density label and this
                    // section's prominence override.
                    val densityLabel = SettingsDensityActivity.getDensityLabel(page.section.prominenceOverrideType, true)
                    toolbar.setMenuItemTitle(R.id.density_menu_item, FlipboardManager.instance.resources.getString(R.string.density_title) + ": " + densityLabel)
                    // The lambda's result becomes the toolbar; the ?: { ... }.invoke() form runs
                    // the block only when the pool had no match.
                    toolbar
                }.invoke()

                // last() throws on an empty list, so every group reaching this point must hold at
                // least one item. Several menu items depend on whether that last item is a section
                // cover.
                val lastItem = page.group.items.last()
                val isSectionCover = lastItem.isSectionCover
                toolbar.setMenuItemVisible(R.id.edit_section_menu_item, isSectionCover && page.section.isPublicMagazine)

                // Add-to-magazine and follow are mutually exclusive on section-cover pages: owners
                // of the magazine get add, and others see follow only if they already follow the
                // section.
                val showAddToMagazineButton = page.section.isMagazine && page.section.isOwnedBy(page.flipboardManager.user)
                toolbar.setMenuItemVisible(R.id.add_to_magazine_menu_item, isSectionCover && showAddToMagazineButton)
                toolbar.setMenuItemVisible(R.id.follow_flipboard_menu_item, isSectionCover && !showAddToMagazineButton && page.flipboardManager.user.isFollowing(page.section))

                // Contributing is allowed for magazines the user owns, or that appear among the
                // user's magazines under the section's remote id.
                toolbar.setMenuItemVisible(R.id.contribute_menu_item, page.section.let { it.isMagazine && (it.isOwnedBy(user) || user.getMagazine(it.tocSection.remoteid) != null) })
                toolbar.setMenuItemVisible(R.id.report_menu_item, !page.section.tocSection._private)
                // Title setup is skipped when the toolbar has no custom title view. With the
                // masthead disabled, the title is only shown or hidden and gets no listener, logo
                // or chevron.
                toolbar.titleView?.let { titleContainer ->
                    titleContainer.visibility = if (page.titleHidden) View.GONE else View.VISIBLE
                    if (!page.mastheadDisabled) {
                        titleContainer.setOnClickListener(mastheadClickListener)
                        val titleTextView = titleContainer.findViewById<View>(R.id.action_bar_toolbar_title_text_view) as FLTextIntf

                        // The logo variant matches the toolbar background. When a logo with a
                        // valid URL exists, it replaces the text title entirely.
                        val logoImage = if (lightBackground) page.section.meta2.mastheadLogoLight else page.section.meta2.mastheadLogoDark
                        if (logoImage != null && logoImage.hasValidUrl()) {
                            val logoImageView = titleContainer.findViewById<FLMediaView>(R.id.action_bar_toolbar_title_image_view)
                            logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

                            Load.with(titleContainer.context).load(logoImage).fit().into(logoImageView)
                            logoImageView.visibility = View.VISIBLE
                            titleTextView.setVisibility(View.GONE)
                        } else {
                            titleTextView.setText(page.section.displayTitle)
                            // The header observer is created once per page and kept, so rebuilding
                            // the header does not stack observers.
                            if (page.titleObserver == null) {
                                page.titleObserver = applyHeaderObserver(titleTextView, page, mastheadClickListener, lightBackground, dividersEnabled, followEnabled, user)
                            }
                            // Text colour contrasts with the toolbar: dark text on a light
                            // background, light text on a dark one.
                            titleTextView.setTextColor(ContextCompat.getColor(titleContainer.context,
                                    if (lightBackground) R.color.text_dark else R.color.text_light))
                        }

                        // Cover-stories sections hide the chevron; every other section gets a
                        // tinted arrow that opens the header icon listener.
                        val chevronImageView = titleContainer.findViewById<ImageView>(R.id.action_bar_toolbar_title_icon_view)
                        if (page.section.isCoverStories) {
                            chevronImageView.visibility = View.GONE
                        } else {
                            // The chevron is tinted black on a light background and white on a
                            // dark one, as the title is. mutate() keeps the tint from spreading to
                            // other users of the shared drawable.
                            val drawable = ColorFilterUtil.tint(ResourcesCompat.getDrawable(titleContainer.resources, R.drawable.ic_arrow_right, null)!!.mutate(), if (lightBackground) Color.BLACK else Color.WHITE)
                            chevronImageView.setImageDrawable(drawable)
                            chevronImageView.setOnClickListener(applyHeaderIconListener(titleContainer))
                        }
                    }
                }
                // Inverted on purpose: the divider shows only when dividersEnabled is false.
                toolbar.setDividerEnabled(!dividersEnabled)
                // Applied on every call, including for reused toolbars, so follow visibility
                // always reflects this page, the follow flag and the user.
                toolbar.setFollowButtonVisibility(if (followEnabled && page.section.canShowTo(user)) View.VISIBLE else View.GONE)
                // Stored again so that destroyItem can find the toolbar on this header and return
                // it to the pool, even when it came from the pool.
                pageHeaderView.toolbar = toolbar
            }
            // Runs after the header and toolbar are configured, and before the page is added to
            // the container.
            page.finishSetup()
            container.addView(view)
        }
        return view
    }

    /**
     * Every object is cast to ViewGroup, so cover views must be ViewGroups as well. Only a toolbar
     * that ends up with no parent after removal is pooled; one still attached elsewhere is
     * reported as a warning and not reused.
     */
    override fun destroyItem(container: ViewGroup, obj: Any) {
        container.removeView(obj as ViewGroup)
        if (obj is SectionPage) {
            obj.headerView?.let {headerView ->
                headerView.toolbar?.let {
                    headerView.removeView(it)
                    if (it.parent == null) {
                        toolbarPool.recycle(it)
                    } else {
                        reportError(IllegalStateException("Toolbar still had a parent"), FlipboardUtil.ErrorSeverity.WARNING, "Parent was a ${it.parent?.javaClass}")
                    }
                }
            }
        }
    }

    /**
     * instantiateItem returns the view itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * Per-item layout inputs passed to getViewForItem. area is the template slot; inverted means a
     * dark background; positionInSection is the group's start index plus the item's index;
     * itemsOnPage is the template's item count. The fields are mutable because wrapper views set
     * hasOpaqueHeader to true on the same instance before building their child view.
     */
    data class ItemViewFlags(var area: SectionPageTemplate.Area,
                             var inverted: Boolean,
                             var hasOpaqueHeader: Boolean,
                             var positionInSection: Int,
                             var itemsOnPage: Int,
                             var positionInGroup: Int)

    companion object {
        /**
         * Builds the page for one group. It must run on the main thread. Loading and no-content
         * groups become LoadingPage; groups carrying an ad asset become a full-bleed SectionAdPage
         * with an ad header; all others become a SectionPage with one view per item, in template
         * order.
         */
        fun getPageForGroup(activity: FlipboardActivity,
                            section: Section,
                            group: Group,
                            hiddenItemSet: Set<String>,
                            onClickListener: View.OnClickListener,
                            onLongClickListener: View.OnLongClickListener,
                            onHorizontalPageChange: () -> Unit,
                            tracker: SectionViewUsageTracker?,
                            navFrom: String): SectionPage {
            FlipboardUtil.assertMainThread("SectionViewAdapter.getPageForGroup")
            val page: SectionPage
            if (group.type === Group.Type.NO_CONTENT) {
                page = LoadingPage(activity, section, navFrom)
                page.showNoContent()
            } else if (group.type === Group.Type.LOADING) {
                page = LoadingPage(activity, section, navFrom)
            } else if (group.asset != null) {
                val ad = group.asset!!.ad;
                page = SectionAdPage(activity, group, section, navFrom, ad)
                val header = View.inflate(activity, R.layout.item_page_header_ad, null) as AdItemView
                header.bindAd(section, group.asset!!, "layout")
                header.setVideoInfo(page.ad)
                page.addItemView(header)
                page.isFullBleed = true
            } else {
                page = SectionPage(activity, group, section, tracker, navFrom)
                var isTablet = false
                // The first matching content type, checked in the order image, video, section,
                // audio, sets the page kind. Only image pages pass the tablet flag into
                // applyInverted.
                if (group.containsType("image")) {
                    page.isImagePage = true
                    isTablet = FlipboardApplication.instance.isTablet
                } else if (group.containsType("video")) {
                    page.isVideoPage = true
                } else if (group.containsType("section")) {
                    page.isSectionTilePage = true
                } else if (group.containsType("audio")) {
                    page.isAudioPage = true
                }

                // applyInverted returns whether the page background is dark. That result becomes
                // the inverted flag for every item, which picks the dark or light card border.
                val backgroundDark = page.applyInverted(isTablet)
                // Portrait counts as "at top" and selects the portrait set of template areas and
                // full-bleed flags.
                val atTop = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

                for (itemIndex in 0..(group.items.size - 1)) {
                    var item = group.items.get(itemIndex)!!

                    var type = item.type
                    // An item whose type is null or not in the known list is tracked as unwanted
                    // and replaced by the last item that referred to it, if there is one. The
                    // "status" type only steers the full-bleed rules below, because getViewForItem
                    // dispatches on the item's own properties.
                    if (type == null || !ItemUtil.knownItemTypes.contains(type.toLowerCase())) {
                        FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "unknown_item_in_group")
                        Log.mainLog.warn("Not sure what kind of item %s is!", item)
                        val referredByItems = item.referredByItems
                        item = referredByItems?.lastOrNull() ?: item
                        type = "status"
                    }

                    // Areas are matched to items by index, so the template needs at least as many
                    // areas as the group has items, or get throws.
                    val area = group.template.getAreas(atTop).get(itemIndex)

                    val hasFullBleedArea = atTop && area.getFullBleedPortrait() || !atTop && area.getFullBleedLandscape()

                    // A group with franchise metadata counts as having ads, which blocks
                    // page-level full bleed and makes the item header opaque.
                    val hasAds = group.franchiseMeta != null
                    val isCoverStoriesOnPhone = section.isCoverStories && FlipboardApplication.instance.isPhone
                    val isTopic = section.isTopic
                    // Page-level full bleed needs a full-bleed area for the current orientation.
                    // It is ruled out by franchise ads, cover stories on phones, and topic
                    // sections.
                    val canFullBleed = hasFullBleedArea && !hasAds && !isCoverStoriesOnPhone && !isTopic

                    // Both flags only feed the rule that lets an image-bearing post with no
                    // excerpt and no title count as a full-bleed image page.
                    val hasExcerpt = !item.strippedExcerptText.isNullOrEmpty()
                    val hasAuthor = !item.title.isNullOrEmpty()
                    val inflater = LayoutInflater.from(activity)
                    var view: SectionViewHolder? = null

                    // Pagebox items are chosen by the sidebar group's hint type, not by the item.
                    // An unrecognized hint leaves view null, so nothing is added for that item.
                    if (type == "pagebox") {
                        var hints = group.sidebarGroup.pageboxHints
                        val isPhone = FlipboardApplication.instance.isPhone
                        when (hints.type) {
                            "pageboxCarousel" -> {
                                // The carousel always makes the page full bleed and is given the
                                // section with a null item.
                                val carousel = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                                page.isFullBleed = true
                                carousel.setItem(section, null)
                                view = carousel
                            }
                            "pageboxSuggestedFollows", "recommendedMagmakers" -> view = View.inflate(activity, R.layout.generic_suggested_follow_item_view, null) as GenericSuggestedFollowItemView
                            "pageboxList" -> {
                                // Phones show the list hint as a suggested-follow view and make
                                // the page full bleed. Larger screens get a PageboxList whose
                                // title forwards clicks to the page's masthead listener.
                                if (isPhone) {
                                    view = View.inflate(activity, R.layout.generic_suggested_follow_item_view, null) as GenericSuggestedFollowItemView
                                } else {
                                    val list = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                                    list.titleView.setOnClickListener { page.mastheadClickListener?.onClick(it) }
                                    view = list
                                }
                                page.isFullBleed = isPhone
                            }
                            "pageboxGrid" -> view = View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            "pageboxCreateAccount", "pageboxFindFriends", "pageboxCompleteProfile", "pageboxAddService" -> view = EducationModuleView(activity)
                            else -> {}
                        }
                    } else {
                        // For example, a group starting at section index 10 gives its third item
                        // (itemIndex 2) position 12, which numbered layouts show.
                        val positionInSection = group.startIndex + itemIndex
                        // Either franchise ads or a visible header mean the item sits under an
                        // opaque header, which blocks full bleed inside getViewForItem.
                        val hasOpaqueHeader = hasAds || group.showsHeader
                        val itemCount = group.template.getNumberOfItems()
                        val viewFlags = ItemViewFlags(area, backgroundDark, hasOpaqueHeader, positionInSection, itemCount, itemIndex)
                        // The hidden state comes from the set as it stands now; later additions do
                        // not reach this view.
                        view = getViewForItem(inflater, page, section, group, item, viewFlags,
                                hiddenItemSet.contains(item.id), onClickListener, onLongClickListener,
                                onHorizontalPageChange, false, tracker)

                        val isPhone = FlipboardApplication.instance.isPhone
                        // isFullBleed is one value for the whole page, so each item may overwrite
                        // the decision made by an earlier one. A captioned item always turns it
                        // off.
                        if (item.captionItem != null) {
                            page.isFullBleed = false
                        } else if (type == "image" || type == "post" && !hasExcerpt && !hasAuthor && item.availableImage != null
                                || type == "video") {
                            // Image, video and image-only posts go full bleed only on non-tablets,
                            // and only when both the image fits the area and the page allows full
                            // bleed.
                            if (!FlipboardApplication.instance.isTablet) {
                                if (ImageItemViewPhone.canFullBleed(item, area.getWidth(atTop), area.getHeight(atTop)) && canFullBleed) {
                                    page.isFullBleed = true
                                }
                            }
                        } else if (type == "post" || type == "promotedAction") {
                            // Numbered sections never go full bleed from posts. A post with 12 or
                            // more images on a single-area template is treated as a gallery and is
                            // also kept out.
                            if (!section.meta2.getNumbered()) {
                                val overridePageTemplate = item.imageCount >= 12 && group.template.getAreas().size == 1
                                val hasCaption = item.captionItem != null
                                if (!overridePageTemplate && canFullBleed && item.canShowFullBleedImage(area.getWidth(atTop), area.getHeight(atTop)) && !hasCaption) {
                                    page.isFullBleed = true
                                }
                            }
                        } else if (item.isAlbum) {
                            val items = item.items
                            // An album gets full margins only when it is the group's sole item and
                            // holds at least one sub-item.
                            if (items != null && !items.isEmpty() && itemIndex == 0 && group.items.size == 1) {
                                page.isFullMargin = true
                            }
                        } else if (type == "audio") {
                            // Audio goes full bleed only on non-tablets with a full-bleed area.
                            if (!FlipboardApplication.instance.isTablet && canFullBleed) {
                                page.isFullBleed = true
                            }
                        } else if (type == "section") {
                            // Section tiles go full bleed only on phones.
                            page.isFullBleed = canFullBleed && isPhone
                        } else if (type == "sectionCover") {
                            // A section cover forces the dark style and cover styling, and goes
                            // full bleed whenever the area allows.
                            page.applyInverted(true)
                            page.isFullBleed = canFullBleed
                            page.applyCoverStyle()
                        } else if (item.isVideoAd) {
                            // On one-item templates, the header takes the ad's background colour.
                            if (group.template.getNumberOfItems() == 1) {
                                page.setHeaderBackground(ColorFilterUtil.parseColor(item.backgroundColor))
                            }
                            item.vast?.let {
                                // Uses the best media file of the last creative's linear entry.
                                // Portrait video, for example 720 wide by 1280 high, makes the
                                // page full bleed.
                                val mediaFiles = it.Ad?.Creatives?.lastOrNull()?.Linear?.MediaFiles
                                VastHelper.bestMediaFile(mediaFiles)?.let {
                                    if (it.height > it.width) {
                                        page.isFullBleed = true
                                    }
                                }
                            }
                        }
                    }
                    if (view != null) {
                        // Muted items are replaced by a generic view after all page flags were
                        // decided from the original item.
                        if (Section.isMuted(item)) {
                            view = GenericSectionItemView(activity, page)
                        }

                        view.getView().setOnClickListener(onClickListener)
                        view.getView().setOnLongClickListener(onLongClickListener)
                        val itemView = view.getView()
                        // Child click 0 opens the flip sheet for the item stored in the view's
                        // tag, so every view added here must carry a FeedItem tag by the time it
                        // is clicked.
                        view.setChildClickListener(0, View.OnClickListener {
                            val currentItem = itemView.getTag() as FeedItem
                            SocialHelper.showFlipSheet(activity, itemView, section, currentItem, "layout")
                        })
                        page.addItemView(view)
                    }
                }
            }
            return page
        }

        /**
         * Public entry for building a single item view outside a page. It passes no group or
         * tracker, no loading text, not nested, and a no-op page-change callback.
         */
        fun getViewForItem(inflater: LayoutInflater,
                           parent: ViewGroup?,
                           section: Section,
                           item: FeedItem,
                           itemViewFlags: ItemViewFlags,
                           onClickListener: View.OnClickListener,
                           onLongClickListener: View.OnLongClickListener): SectionViewHolder {
            return getViewForItem(inflater, parent, section, null, item, itemViewFlags, false,
                    onClickListener, onLongClickListener, {}, false, null)
        }

        /**
         * Chooses one view holder per item by checking, in order: loading text, storyboard,
         * round-up, status, big caption, inline video, image or video, post, album, other
         * non-audio types, then audio. Wrapper views call this again with nested set to true,
         * which stops round-up and big-caption wrapping from repeating. When no branch yields a
         * view, a generic view is returned.
         */
        private fun getViewForItem(inflater: LayoutInflater,
                                   parent: ViewGroup?,
                                   section: Section,
                                   group: Group?,
                                   item: FeedItem,
                                   itemViewFlags: ItemViewFlags,
                                   showLoadingText: Boolean,
                                   onClickListener: View.OnClickListener,
                                   onLongClickListener: View.OnLongClickListener,
                                   onHorizontalPageChange: () -> Unit,
                                   nested: Boolean,
                                   tracker: SectionViewUsageTracker?): SectionViewHolder {
            var viewHolder: SectionViewHolder? = null
            val isPortrait = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val hasFullBleedArea = isPortrait && itemViewFlags.area.getFullBleedPortrait() || !isPortrait && itemViewFlags.area.getFullBleedLandscape()
            val isCoverStoriesOnPhone = section.isCoverStories && FlipboardApplication.instance.isPhone
            val isTopic = section.isTopic
            // Unlike the page-level rule, this blocks full bleed whenever the header is opaque,
            // which wrappers set to true before building their child.
            val canFullBleed = hasFullBleedArea && !itemViewFlags.hasOpaqueHeader && !isCoverStoriesOnPhone && !isTopic
            // Compares the area's pixel aspect ratio with 1.25. For example, on a 1080 by 1920
            // screen, an area 1.0 wide and 0.5 high gives 1080 / 960 = 1.125, which is not wide;
            // an area 0.33 high gives about 1.70, which is wide.
            val isWideArea = itemViewFlags.area.getWidth(isPortrait) * AndroidUtil.getScreenWidth() / (itemViewFlags.area.getHeight(isPortrait) * AndroidUtil.getScreenHeight()) > 1.25
            // A loading placeholder is a generic view whose link text is replaced with the loading
            // string.
            if (showLoadingText) {
                viewHolder = GenericSectionItemView(inflater.getContext(), parent)
                val textView = viewHolder.getView().findViewById<View>(R.id.row_item_section_link_text) as FLTextIntf
                textView.setText(inflater.getContext().getResources().getString(R.string.item_loading))
            } else if (item.isStoryBoard) {
                viewHolder = StoryBoardCarousel(inflater.getContext())
                viewHolder.setViewFlags(itemViewFlags)
                viewHolder.storyBoardClickListener = onClickListener
                viewHolder.storyBoardLongClickListener = onLongClickListener
                viewHolder.onHorizontalPageChange = onHorizontalPageChange
            } else if (ExperimentFlags.roundUpEnabled && FlipboardApplication.instance.isPhone
                    && (group?.items?.size == 1) && !nested && item.isRoundUp) {
                // Round-ups need the experiment flag, a phone, a group with exactly one item, and
                // no outer wrapper. The inner view is built for the same item with nested set to
                // true, then bound, tagged and given the listeners.
                val roundUp = RoundUpItemView(inflater.getContext())
                roundUp.setSectionViewUsageTracker(tracker)
                roundUp.setTag(item)
                val child = getViewForItem(inflater, roundUp, section, group, item, itemViewFlags, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, tracker)
                roundUp.setChildView(child)
                val childView = child.getView()
                child.bindItem(section, item)
                childView.setOnLongClickListener(onLongClickListener)
                childView.setOnClickListener(onClickListener)
                childView.setTag(item)
                viewHolder = roundUp
            } else if (item.isStatus) {
                viewHolder = inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
            } else if (!nested && FlipboardManager.instance.settingsPreferences.getBoolean("use_big_caption_layout", false) && FlipboardApplication.instance.isPhone && item.captionItem != null && item.hasImage() && itemViewFlags.itemsOnPage == 1) {
                // Big captions need the preference on, a phone, a caption, an image and a single
                // item per page. Marking the header opaque first keeps the inner view from going
                // full bleed.
                val captionView = inflater.inflate(R.layout.item_big_caption, parent, false) as BigCaptionItemView
                itemViewFlags.hasOpaqueHeader = true
                captionView.bindItem(section, item)
                val child = getViewForItem(inflater, captionView, section, group, item, itemViewFlags, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, tracker)
                child.bindItem(section, item)
                child.getView().setTag(item)
                child.getView().setOnClickListener(onClickListener)
                child.getView().setOnLongClickListener(onLongClickListener)
                captionView.setChildView(child)
                captionView.getView().setTag(item)
                viewHolder = captionView
            } else if (item.isVideo && item.autoPlayVideoUrl != null) {
                // Inline video autoplays unless its parent group is a storyboard.
                val inlineVideoItemView = InlineVideoItemView(inflater.getContext())
                val parentGroup = item.parentGroup
                if (parentGroup == null || !parentGroup.isStoryBoard) {
                    inlineVideoItemView.videoView.setAutoPlay(true)
                }
                inlineVideoItemView.setTag(item)
                viewHolder = inlineVideoItemView
            } else if (item.isImage || item.isVideo) {
                // Tablets tag the image divider with the item; phones instead get the inverted
                // style and full bleed when both the image fits and the area allows.
                if (FlipboardApplication.instance.isTablet) {
                    val itemView = inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet
                    itemView.findViewById<View>(R.id.item_image_tablet_divider).setTag(item)
                    viewHolder = itemView
                } else {
                    val itemView = inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                    itemView.setInverted(itemViewFlags.inverted)
                    itemView.setIsFullBleed(ImageItemViewPhone.canFullBleed(item, itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait))
                            && canFullBleed)
                    viewHolder = itemView
                }
            } else if (item.isPost || item.isPromotedAction) {
                // Phone posts in areas half the screen width or narrower use the narrow layout,
                // before the numbered check.
                if (FlipboardApplication.instance.isPhone && itemViewFlags.area.getWidth(isPortrait) <= 0.5f) {
                    val itemView = inflater.inflate(R.layout.item_post_narrow, parent, false) as PostItemViewNarrow
                    itemView.bindItem(section, item)
                    viewHolder = itemView
                } else if (section.meta2.getNumbered()) {
                    // Numbered sections show the item's position in the whole section, not its
                    // index on the page.
                    val itemView = inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView
                    itemView.setNumber(itemViewFlags.positionInSection)
                    viewHolder = itemView
                    itemView.getView().setTag(item)
                } else {
                    // if phone
                    val tryFullBleed = canFullBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait),
                            itemViewFlags.area.getHeight(isPortrait))
                    // tryFullBleed needs the area to allow full bleed and the item's image to fit
                    // the area.
                    if (FlipboardApplication.instance.isPhone) {
                        val itemView = PostItemPhone(inflater.getContext())
                        // A post with 12 or more images alone on a page is a gallery and is never
                        // forced to full bleed.
                        val isGallery = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                        // For example, a full-width area at the top of a two-item template cannot
                        // full bleed, while the same area on a one-item or three-item template
                        // can.
                        itemView.setCanFullBleed(itemViewFlags.area.getY(isPortrait) == 0.0f
                                && itemViewFlags.area.getWidth(isPortrait) == 1.0f
                                && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                        if (!isGallery && tryFullBleed) {
                            itemView.setMustFullBleed(true)
                        }
                        itemView.setIsGalleryPost(isGallery)
                        viewHolder = itemView
                    } else {
                        val itemView = PostItemTablet(inflater.getContext())
                        itemView.setIsFullBleed(tryFullBleed)
                        viewHolder = itemView
                    }
                    viewHolder!!.getView().setTag(item)
                }
            } else if (item.isAlbum) {
                // An album with null or empty sub-items yields no view here and falls back to the
                // generic view.
                val items = item.items
                if (items != null && !items.isEmpty()) {
                    val itemView = inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                    itemView.findViewById<View>(R.id.item_image_tablet_divider).setTag(item)
                    viewHolder = itemView
                }
            } else if (!item.isAudio) {
                // Covers the remaining non-audio types; a type that matches none of these branches
                // leaves the holder null.
                if (item.isType("list")) {
                    val itemView = inflater.inflate(R.layout.item_list, parent, false) as ListItemView
                    viewHolder = itemView
                } else if (item.isSection) {
                    // Wide areas use the wide section-link layout.
                    val itemView = if (isWideArea) inflater.inflate(R.layout.row_item_section_link_wide, parent, false) as SectionLinkItemView else inflater.inflate(R.layout.row_item_section_link, parent, false) as SectionLinkItemView
                    itemView.setIsFullBleed(canFullBleed)
                    viewHolder = itemView
                    itemView.getView().setTag(item)
                } else if (item.isSectionCover) {
                    val itemView = inflater.inflate(R.layout.item_section_cover, parent, false) as SectionCover
                    viewHolder = itemView
                    itemView.getView().setTag(item)
                } else if (item.isActivityItem) {
                    // Activity items wrap a view for the item they refer to; refersTo must be
                    // non-null or !! throws. Both wrapper and child are tagged with the referred
                    // item.
                    val activityItemView = inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView
                    itemViewFlags.hasOpaqueHeader = true
                    val child = getViewForItem(inflater, activityItemView, section, group, item.refersTo!!, itemViewFlags, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, tracker)
                    activityItemView.setChildView(child)
                    activityItemView.getView().setTag(item.refersTo)
                    val childView = child.getView()
                    childView.setTag(item.refersTo)
                    childView.setOnLongClickListener(onLongClickListener)
                    viewHolder = activityItemView
                } else if (item.isNativeAd) {
                    // The child gets the click listener and both views get tags only when the
                    // referred item has no Facebook native ad; otherwise only the long-click
                    // listener is set.
                    val nativeAdItemView = inflater.inflate(R.layout.native_ad_item_view, parent, false) as NativeAdItemView
                    itemViewFlags.hasOpaqueHeader = true
                    val child = getViewForItem(inflater, nativeAdItemView, section, group, item.refersTo!!, itemViewFlags, false, onClickListener, onLongClickListener, onHorizontalPageChange, true, tracker)
                    val childView = child.getView()
                    childView.setOnLongClickListener(onLongClickListener)
                    item.refersTo?.facebookNativeAd ?: {
                        childView.setOnClickListener(onClickListener)
                        childView.setTag(item.refersTo)
                        nativeAdItemView.setTag(item.refersTo)
                        false
                    }()
                    nativeAdItemView.setChildView(child)
                    viewHolder = nativeAdItemView
                } else if (item.isRateMe) {
                    val itemView = inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                    viewHolder = itemView
                } else if (item.isVideoAd) {
                    // A video ad blends into the page when it shares the page with other items.
                    val itemView = inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                    if (itemViewFlags.itemsOnPage > 1) {
                        itemView.blend = true
                    }
                    viewHolder = itemView
                }
            } else if (isWideArea) {
                // Audio uses the wide layout in wide areas; in both layouts, flipping UI follows
                // canFullBleed.
                val itemView = inflater.inflate(R.layout.item_audio_wide, parent, false) as AudioView
                itemView.setFlippingUI(canFullBleed)
                itemView.setTag(item)
                viewHolder = itemView
            } else {
                val itemView = inflater.inflate(R.layout.item_audio, parent, false) as AudioView
                itemView.setFlippingUI(canFullBleed)
                itemView.setTag(item)
                viewHolder = itemView
            }
            // Only holders built by a branch get a card border, dark or light by the inverted
            // flag. The generic fallback gets no border.
            if (viewHolder != null) {
                if (itemViewFlags.inverted) {
                    viewHolder.getView().setBackgroundResource(R.drawable.card_border_area_list_dark)
                } else {
                    viewHolder.getView().setBackgroundResource(R.drawable.card_border_area_list_light)
                }
            } else {
                viewHolder = GenericSectionItemView(inflater.getContext(), parent)
            }
            return viewHolder
        }
    }
}
