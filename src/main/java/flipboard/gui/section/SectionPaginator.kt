/*
 * Turns a section's stream of feed items into an ordered list of page groups, mixing in native and
 * full-page ads. Events passed through observeItemEvents add items to the ungrouped list.
 * paginateUngroupedItems then moves those items into groups, a page at a time. Every change to
 * groups goes through setGroups, which pushes the list to notifyChanged on the main thread. Most
 * methods that change the ungrouped list, the groups or the pending ad are @Synchronized on the
 * instance. Ads are initialised only once both entered and adsNeedInit are true. Native ads wait
 * in pendingAd until enough items have passed since the last ad.
 */
package flipboard.gui.section

import android.graphics.Point
import com.google.firebase.crash.FirebaseCrash
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.Section.SectionItemMessage
import flipboard.toolbox.Observer
import flipboard.util.FlipboardUtil
import flipboard.util.reportError
import kotlin.reflect.KProperty
import rx.Observable
import rx.Subscription
import rx.functions.Func1

/**
 * notifyChanged gets the group list after each setGroups. sectionCoversHidden makes addNewItem
 * skip section-cover items. activityProvider may return null, and then a preselected first item is
 * not opened.
 */
class SectionPaginator(
        internal val section: Section,
        private val notifyChanged: (groups: List<Group>) -> Unit,
        private val sectionCoversHidden: Boolean,
        val activityProvider: () -> FlipboardActivity?) {
    /**
     * Index of the page being viewed. Pagination stops once more than three groups lie past it,
     * fetching uses it to judge how far ahead groups reach, and ad placement counts from it.
     */
    var page: Int = 0
    var subscription: Subscription? = null
    val adManager: FLAdManager

    /**
     * Both sizes stay zero until setViewSize is called, and the pagination loop does not run while
     * either is zero.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    var headerGroup: Group? = null
    /**
     * Holds at most one native ad waiting for enough items to pass. A second ad arriving first is
     * reported and replaces it.
     */
    private var pendingAd: Ad? = null
    val loadingGroup = Grouper.createLoadingGroup()
    /**
     * A no-content group. It is kept as the last group when an exhausted section has no items
     * other than section covers.
     */
    private val footerGroup = Grouper.createNoContentGroup()
    /**
     * Both flags are delegated to AdBoolean, so setting either to true calls initAds. initAds
     * reinitialises the ad manager only when both flags hold, then clears adsNeedInit.
     */
    var entered by AdBoolean(false)
    var adsNeedInit by AdBoolean(true)
    var ungroupedItems: List<FeedItem> = listOf()
        private set
    //TODO —— replace this with a LinkedHashMap or something so we don't have to keep track of two copies of items
    private var groupedItems: Set<FeedItem> = setOf()
    var groups: List<Group> = listOf()
        private set

    init {
        // The retriever reads viewWidth and viewHeight each time it is asked, so the ad manager
        // always sees the latest size. Every ad message is forwarded to onAdMessage.
        adManager = FLAdManager.forSection(section.tocSection.remoteid,
                object : FLAdManager.PageDimensionRetriever {
                    override fun getPageSize() = Point(viewWidth, viewHeight)
                }
        )
        adManager.addObserver(object : Observer<FLAdManager, FLAdManager.Message, Ad> {
            override fun notify(o: FLAdManager, arg: FLAdManager.Message, data: Ad) {
                onAdMessage(arg,
                        data)
            }
        })
    }

    @Synchronized
    fun setUngroupedItems(value: List<FeedItem>) {
        // Example: for [A, B, A, C] with C already grouped, distinct is [A, B, C] and dupeCount is
        // 1. The partition below then moves C to groupedDedupes, leaving [A, B].
        val distinct = value.distinct()
        val dupeCount = value.size - distinct.size

        if (dupeCount > 0) {
            reportError(
                    IllegalStateException("Duplicate ungrouped items in paginator"),
                    FlipboardUtil.ErrorSeverity.WARNING,
                    "There were $dupeCount duplicate items. Section is ${section.tocSection.remoteid}"
            )
        }

        // Only items without a flintAd are dropped for being grouped already. Ad items are kept
        // even if a group holds them.
        val (groupedDedupes, dedupedValue) = distinct.partition { it.flintAd == null && groupedItems.contains(it) }
        if (groupedDedupes.isNotEmpty()) {
            groupedDedupes.forEach {
                FirebaseCrash.log("Duplicate item: ${JsonSerializationWrapper.toJson(it)}")
                it.flintAd?.let { FirebaseCrash.log("Ad for dupe: $it")}
            }
            reportError(IllegalStateException("Ungrouped items in paginator that were already grouped"), FlipboardUtil.ErrorSeverity.WARNING, "There were ${groupedDedupes.size} duplicate items. Section is ${section.tocSection.remoteid}")
        }

        this.ungroupedItems = dedupedValue
    }

    @Synchronized
    fun setGroups(value: List<Group>) {
        // The grouped set is rebuilt before the new list is assigned, so both always describe the
        // same groups.
        this.groupedItems = value.flatMap { it.items }.toSet()
        this.groups = value
        // The lambda reads the groups property when it runs on the main thread, so it passes the
        // list as it is at that moment.
        FlipboardManager.instance.runFunctionOnMainThread { notifyChanged(groups) }
    }

    fun observeItemEvents(receiver: Observable<Section.SectionItemEvent>): Observable<Section.SectionItemEvent> {
        // Local to each call and captured by doOnNext. NEW_ITEM events are ignored until this
        // stream has seen a FETCH_STARTED.
        var fetchStarted = false
        // Events pass through unchanged. All work is a side effect that runs only once the
        // returned observable is subscribed.
        return receiver
                .doOnNext {
                    if (paginatorLog().enabled) paginatorLog().debug("Got event of type ${it.message} for ${section.displayTitle}")
                    when (it.message) {
                        // If a fetch has been triggered, show loading
                        SectionItemMessage.FETCH_TRIGGERED -> {
                            if (paginatorLog().enabled) paginatorLog().debug("Got fetch triggered")
                            addLoadingGroupIfMissing()
                        }
                        SectionItemMessage.FETCH_STARTED -> {
                            if (paginatorLog().enabled) paginatorLog().debug("Seen a fetch started")
                            // Clear if this is a full load rather than an abbreviated page boundary load
                            fetchStarted = true
                            // A full load starts over: no waiting items, only the header (if any)
                            // and the loading group, and ads are reinitialised.
                            if (!it.abbreviated) {
                                setUngroupedItems(listOf())
                                setGroups(listOfNotNull(headerGroup, loadingGroup))
                                adsNeedInit = true
                            } else {
                                addLoadingGroupIfMissing()
                            }
                        }
                    // If we got a new item, add it, but only if we aren't hiding things
                        SectionItemMessage.NEW_ITEM -> {
                            // Items are added only after a fetch has started, and only if the item
                            // is non-null and not hidden by the user.
                            if (fetchStarted && !FlipboardManager.instance.user.isItemHidden(it.item) && it.item != null) {
                                addNewItem(it.item)
                            }
                        }
                        SectionItemMessage.FETCH_ENDED -> {
                            dispatchItems(section.items)
                            // If FETCH_STARTED was missed, the paginator rebuilds from
                            // section.items instead of the streamed items. It resets the groups
                            // first when the load was not abbreviated.
                            if (!fetchStarted) {
                                if (!it.abbreviated) {
                                    setGroups(listOfNotNull(headerGroup, loadingGroup))
                                    adsNeedInit = true
                                }
                                setUngroupedItems(section.items)
                                if (paginatorLog().enabled) paginatorLog().debug("Paginating at the end, because we missed the fetch_started")
                                paginateUngroupedItems(if (FlipboardApplication.instance.isTablet) 5 else 3)
                            }
                            // An exhausted section paginates down to a single waiting item and
                            // drops the loading group. Otherwise more items may be fetched.
                            if (section.isExhausted) {
                                paginateUngroupedItems(1)
                                if (groups.contains(loadingGroup)) {
                                    setGroups(groups - loadingGroup)
                                }
                            } else {
                                fetchMoreItems(page)
                            }

                            val activity = activityProvider()
                            val firstItem = section.items.firstOrNull()
                            // A preselected first item is opened right away. If it is the only
                            // item and no more will come, the activity is finished on the main
                            // thread.
                            if (activity != null && firstItem != null && firstItem.preselected) {
                                handleItemClick(firstItem, section, groups, adManager.pagesShown, activity, navigationWithoutModal = true, theView = null)
                                if (section.items.size == 1 && section.isExhausted) {
                                    FlipboardManager.instance.runFunctionOnMainThread { activity.finish() }
                                }
                            }
                        }
                        else -> {}
                    }
                }
    }

    @Synchronized
    private fun addNewItem(item: FeedItem) {
        // Order matters: the item is appended first, so insertPendingAd can count it. Pagination
        // follows, and only then is a full-page ad placed among the new groups.
        if (ItemUtil.isDisplayable(item)) {
            if (sectionCoversHidden && item.isSectionCover) return
            setUngroupedItems(ungroupedItems + item)
            insertPendingAd()
            paginateUngroupedItems(if (FlipboardApplication.instance.isTablet) 5 else 3)
            placeFullPageAd()
        }
    }

    @Synchronized
    internal fun paginateUngroupedItems(minItemsToPaginate: Int) {
        // The loop runs while items are waiting, the view has a size, and no more than three
        // groups lie past page. Once a regular group exists, it also needs entered and at least
        // minItemsToPaginate waiting items. Example: page 0 with 4 groups gives 4 - 0 = 4 > 3, so
        // it stops. Before any regular group exists, the first page fills even when not entered.
        while (!(ungroupedItems.isEmpty() || (hasRegularGroups() && (ungroupedItems.size < minItemsToPaginate || !entered)) || groups.size - page > 3) && viewWidth > 0 && viewHeight > 0) {
            // get the next item. If it's a card, just add it and continue
            val firstItem = ungroupedItems.first()
            // A group item becomes groups on its own rather than sharing a page with other items.
            if (firstItem.isGroup) {
                val firstItemFlintAd = firstItem.flintAd
                // There might be companion ads here. If that's the case, set that first
                // so it appears in the group stream
                val firstCompanionOutsideCarousel: CompanionAds? = firstItemFlintAd?.companion_ads?.firstOrNull()
                // A companion ad shown outside the carousel becomes an ad group. At the
                // before-promoted-item index it is added ahead of the item's groups at once and
                // adGroup becomes null. Otherwise it is held and appended after them.
                val adGroup: Group? = if (firstCompanionOutsideCarousel != null && firstCompanionOutsideCarousel.companion_ad != null && firstCompanionOutsideCarousel.isOutsideCarousel()) {
                    Grouper.createAdGroup(section,
                            FLAdManager.AdAsset(firstCompanionOutsideCarousel.companion_ad, firstItemFlintAd!!.getBestAssetToDisplay(viewWidth, viewHeight, false)))
                            .let {
                                // A "before promoted item" group is placed in line right away
                                if (firstCompanionOutsideCarousel.index == CompanionAds.INDEX_BEFORE_PROMOTED_ITEM) {
                                    setGroups(groups + it)
                                    null
                                } else it
                            }
                } else null

                if (firstItem.isStoryBoard) {
                    // A storyboard takes one regular group with the default template instead of
                    // going through Grouper.createGroups.
                    val simpleGroup = Group(section, Grouper.getDefaultTemplate(), firstItem, Group.Type.REGULAR)
                    setGroups(groups + simpleGroup - loadingGroup)
                } else {
                    val newGroups = groups + Grouper.createGroups(section, firstItem, groups, viewWidth, viewHeight) - loadingGroup
                    setGroups(newGroups)
                }
                // Exactly one item is consumed per group item, whichever branch built its groups.
                setUngroupedItems(ungroupedItems.drop(1))

                if (adGroup != null) {
                    setGroups(groups + adGroup)
                }
            } else {
                // if we don't have a place for this item, wrap up this page and start the next
                val currentRegularGroups = groups.filter { it !in listOf(loadingGroup, footerGroup) }

                val emptyGroups = currentRegularGroups.isEmpty()
                // The first page of a profile or topic leaves room for its header by cutting
                // maxHeight by that header's minimum height.
                val isFlipboardProfile = section.isFlipboardProfile && emptyGroups
                val isFollowingOfTopic = section.isTopic && emptyGroups

                val maxHeight = when {
                    isFlipboardProfile -> {
                        viewHeight - FlipboardApplication.instance.resources.getDimensionPixelSize(R.dimen.profile_header_min_height)
                    }
                    isFollowingOfTopic -> {
                        viewHeight - FlipboardApplication.instance.resources.getDimensionPixelSize(R.dimen.topic_header_min_height)
                    }
                    else -> {
                        viewHeight
                    }
                }
                // Grouper.getGroup returns the built page, which may be null, and the items it
                // used. The used items are removed even when no page is returned.
                val (currentPageResult, consumedItems) = Grouper.getGroup(section, ungroupedItems, groups, arrayListOf(), viewWidth, maxHeight, false)
                if (currentPageResult != null) {
                    setGroups(groups + currentPageResult - loadingGroup)
                }
                // List.minus with a collection removes every occurrence of each consumed item.
                setUngroupedItems(ungroupedItems.minus(consumedItems))
            }
        }
        if (section.isExhausted) {
            val regularItems = section.items.filter { !it.isSectionCover }
            // groups - footerGroup + footerGroup moves the footer to the end if present, or adds
            // it, so it appears once and last.
            if (regularItems.isEmpty() && groups.lastOrNull() != footerGroup) {
                setGroups(groups - footerGroup + footerGroup)
            }
        }
    }

    /** The page size in pixels; a new size pages the waiting items again. */
    fun setViewSize(width: Int, height: Int) {
        // Only a real size change repaginates, because paginating again at the same size would lay
        // out nothing new.
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width
            viewHeight = height
            RepaginateAction(this).call()
        }
    }

    /** Marks the page at [page] as loaded. */
    fun loadGroupsAt(page: Int) {
        // An index outside groups is ignored.
        groups.getOrNull(page)?.loaded = true
    }

    /** Pages the waiting items and fetches more when few pages lie ahead. */
    fun paginateSinglePage() {
        RepaginateAction(this).call()
        // Paginates before fetching, so fetchMoreItems judges by the group count after the waiting
        // items were placed.
        fetchMoreItems(page)
    }

    /** The section's items as one full fetch of events: started, each item, ended. */
    @Suppress("UNCHECKED_CAST")
    fun getExistingItemsObservable(): Observable<Section.SectionItemEvent> =
            Observable.from(section.items.toList()).map(ExistingItemsMapper.instance as Func1<FeedItem, Section.SectionItemEvent>)
                    .startWith(Section.SectionItemEvent(SectionItemMessage.FETCH_STARTED, null, false))
                    .concatWith(Observable.just(Section.SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, false)))

    private fun dispatchItems(items: List<FeedItem>) {
        // Activity is fetched for each item, the item each one refers to and any child items, all
        // mapped to their primary item.
        val sectionItems = items + items.mapNotNull { it.refersTo }
        val gridGroups = items.flatMap { it.items ?: emptyList() }
        FlipboardManager.instance.fetchActivityForItems((sectionItems + gridGroups)
                .map(FeedItem::primaryItem))
    }

    private fun hasRegularGroups(): Boolean {
        return groups.any { it.type == Group.Type.REGULAR }
    }

    private fun initAds() {
        // Both flags must hold: ads start only after entering, and only once per load that asked
        // for it.
        if (entered && adsNeedInit) {
            adManager.reinit(0, 0, null)
            adsNeedInit = false
        }
    }

    /**
     * Returns true only when the loading group was added by this call.
     */
    fun addLoadingGroupIfMissing(): Boolean {
        if (!groups.contains(loadingGroup)) {
            setGroups(groups + loadingGroup)
            return true
        }
        return false
    }

    private fun fetchMoreItems(currentPage: Int) {
        // Example: with page 2, six groups and five waiting items, 6 - 2 = 4 < 5 and 5 < 10, so
        // the next page is loaded if the section has items and is not exhausted. The loading group
        // is shown only if the section reports it is updating after the call.
        if (ungroupedItems.size < 10 && groups.size - currentPage < 5 && section.hasItems() && !section.isExhausted) {
            if (paginatorLog().enabled) paginatorLog().debug("Fetching more")
            Section.loadNextPage(section, false)
            if (section.updating.get()) {
                addLoadingGroupIfMissing()
            }
        }
    }

    @Synchronized
    fun onAdMessage(message: FLAdManager.Message, ad: Ad) {
        if (paginatorLog().enabled) paginatorLog().debug("Got $message with $ad")
        if (message == FLAdManager.Message.AD_RECEIVED) {
            // The work runs later on the main thread, outside this method's lock, so it takes the
            // instance monitor again.
            FlipboardManager.instance.runFunctionOnMainThread {
                synchronized(this@SectionPaginator) {
                    // Non-native ads are placed as full pages. Native ads, unless the user hid
                    // their item, become the pending ad and are tried at once.
                    if (!ad.isNative) {
                        // Full-screen/"interstitial"
                        if (paginatorLog().enabled) paginatorLog().debug("It's full page!")
                        FLAdManager.log.debug("full page ad received with offset %s", ad.min_pages_before_shown)
                        placeFullPageAd()
                    } else {
                        // Native ad with an item
                        if (paginatorLog().enabled) paginatorLog().debug("It's native!")
                        if (!FlipboardManager.instance.user.isItemHidden(ad.item)) {
                            if (pendingAd != null) {
                                reportError(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                        FlipboardUtil.ErrorSeverity.WARNING,
                                        "Existing ad is:\n " + JsonSerializationWrapper.toJson(pendingAd) + "\n\n" +
                                                "New ad is:\n" + JsonSerializationWrapper.toJson(ad) + "\n\n" +
                                                "Same: " + (pendingAd === ad))
                            }
                            pendingAd = ad
                            insertPendingAd()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun insertPendingAd() {
        pendingAd?.let {
            // find out how far ahead the last ad was
            var count = adManager.getItemsShownSinceLastAd()
            var index = page + 1
            // count the items on the following pages until it has been long enough
            while (count < it.min_items_before_shown && index < groups.size) {
                count += groups[index].items.size
                ++index
            }
            if (paginatorLog().enabled) paginatorLog().debug(" it wants to go ${it.min_items_before_shown} items away from the last ad. We're on page " + page + ", and we've paginated " + count + " items since last ad")
            // if there are enough items to place it after
            if (count + ungroupedItems.size >= it.min_items_before_shown) {
                // insert the ad's item into the ungrouped items
                val newItems: List<FeedItem> = if (it.item!!.isNativeAd) {
                    listOfNotNull(it.item!!.refersTo)
                } else if (it.item!!.isGroup) {
                    it.item!!.items ?: listOf()
                } else {
                    listOfNotNull(it.item)
                }
                section.addPendingItems(newItems)
                pendingAd = null
                // Example: a minimum of 8 with count 5 gives index 3, so three more waiting items
                // come before the ad. A count already at or past the minimum gives 0.
                val insertIndex = (it.min_items_before_shown - count).coerceAtLeast(0)
                if (paginatorLog().enabled) paginatorLog().debug("Inserting " + it.item?.title + " (" + it.item?.id + ") into ungrouped items at " + insertIndex + ".")
                setUngroupedItems(ungroupedItems.toMutableList().apply { add(insertIndex, it.item!!) })
            } else {
                if (paginatorLog().enabled) paginatorLog().debug("Couldn't insert because there weren't enough non-ads yet :(")
            }
        }
    }

    @Synchronized
    fun placeFullPageAd() {
        // show full page ads
        if (adManager.shouldShowAd()) {
            if (paginatorLog().enabled) paginatorLog().debug("Placing full page ad")
            val adAsset = adManager.nextAdToPlace(page, groups[page].franchiseMeta, null)
            if (adAsset != null && adAsset.asset != null && adAsset.ad.page <= groups.size) {
                if (paginatorLog().enabled) paginatorLog().debug("Adding the group on " + adAsset.ad.page + ", current page is " + page)
                val adGroup = Grouper.createAdGroup(section, adAsset)
                val list = groups.toMutableList()
                list.add(adAsset.ad.page, adGroup)
                setGroups(list)
            } else {
                if (paginatorLog().enabled) paginatorLog().debug("Ad was invalid :(")
            }
        }
    }

    /**
     * An inner class so its setter can call initAds. Setting true triggers initAds each time,
     * while false only stores the value.
     */
    inner class AdBoolean(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (value) {
                initAds()
            }
        }
    }
}
