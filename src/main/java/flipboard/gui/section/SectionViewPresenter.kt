/*
 * Runs one section's paged display. The constructor builds the flip view (with a page scrubber on
 * tablets), a SectionPaginator that turns section items into page groups, and the flip and layout
 * listeners. onCreate then builds the SectionViewAdapter, feeds items into the paginator and
 * registers the subscriptions. On each flip, the listeners track which page is in sight, report ad
 * landings and impressions, request more pages, and start or end a usage session. That session
 * state lives in sessionActive, sessionStarted, usageTracker and navFrom: activate and
 * logSectionEnter open it, and deactivate and finishSession submit its stats and reset it. destroy
 * undoes what onCreate registered.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

import com.google.firebase.analytics.FirebaseAnalytics
import com.trello.rxlifecycle.android.ActivityEvent

import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardPageFragment
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.getFirebaseAnalytics
import flipboard.flip.FlipView
import flipboard.flip.ViewPagerInterface
import flipboard.gui.board.showBoardGuide
import flipboard.gui.board.showContentGuide
import flipboard.gui.board.showCoverMagazineOptions
import flipboard.gui.board.showDefaultGuide
import flipboard.gui.board.showMagazineGuide
import flipboard.gui.board.showProfileGuide
import flipboard.gui.board.showTopicGuide
import flipboard.gui.section.item.SectionViewHolder
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Account
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SyncJob
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.onMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtil
import flipboard.util.HappyUser
import flipboard.util.Log
import flipboard.util.SocialHelper
import flipboard.util.bindActivity

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.internal.operators.OnSubscribeDelaySubscriptionOther
import rx.internal.operators.OperatorIgnoreElements

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Passes itself to the adapter as the click, long-click and menu listener for the pages it builds.
 * Each use fetches the activity through activityProvider; most paths do nothing, or return false,
 * when that yields null.
 */
class SectionViewPresenter(private val originalNavFrom: String, private val showSectionCover: Boolean, val section: Section, private val fragment: FlipboardPageFragment?, private val showHeader: Boolean, private val showFooter: Boolean, sectionCoversHidden: Boolean, headerGroup: Group?, private val activityProvider: () -> FlipboardActivity?) : Toolbar.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Stays null until onCreate runs with an activity. Until then the paginator's group callback
     * and the scrubber's right-label click do nothing.
     */
    var adapter: SectionViewAdapter? = null

    /**
     * Its groups list is what the adapter shows, and the flip listeners index it directly by page
     * number.
     */
    var paginator: SectionPaginator

    val contentView: View
    val pager: ViewPagerInterface
    val flipView: FlipView // same as pager for convenience
    /**
     * Non-null only with the tablet layout; on phones every scrubber call is skipped through the
     * safe call.
     */
    val scrubber: SectionScrubber?

    private var guideAnchorView: View? = null

    /** The page last told that it is in sight. */
    private var lastView: View? = null

    private val flipStateListener: FlipView.OnFlipStateChangeListener

    private val navBundle = Bundle(1).apply { putString("flipboard_nav_from", "layout") }

    /**
     * Set by activate and cleared by deactivate. It decides whether a page change submits the
     * favorite_section enter event and whether app foreground or background messages touch the
     * session.
     */
    private var sessionActive: Boolean = false
    var pullToRefreshEnabled: Boolean = false

    /**
     * Filled in onCreate; destroy unsubscribes and clears every entry.
     */
    private var subscriptions: MutableList<Subscription> = ArrayList()

    /**
     * Registered on the flip view's tree in onCreate and removed in destroy. On each layout pass
     * it hands the pager's current width and height to the paginator.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Guards the session's two ends. logSectionEnter flips it false to true, and finishSession
     * flips it true to false. Repeated enter calls are therefore logged once, and repeated finish
     * calls submit once.
     */
    private val sessionStarted = AtomicBoolean(false)
    var usageTracker: SectionViewUsageTracker = SectionViewUsageTracker()
    /**
     * Begins as originalNavFrom and is replaced by each finished session's nextSessionNavFrom.
     * After a "background" finish, for example, the next enter event reports nav_from
     * "background".
     */
    private var navFrom: String = originalNavFrom

    /**
     * Shows the header, keeps section covers and passes no header group. With no header group,
     * onCreate activates the session at once.
     */
    constructor(originalNavFrom: String, showSectionCover: Boolean, section: Section, fragment: FlipboardPageFragment?, showFooter: Boolean, activityProvider: () -> FlipboardActivity?) : this(originalNavFrom, showSectionCover, section, fragment, true, showFooter, false, null, activityProvider)

    init {
        // When the paginator publishes new groups, the adapter takes them and redraws. The page in
        // sight may then change without a flip, so showCurrentPage updates which page is marked
        // shown. Updates arriving before onCreate has made the adapter are dropped.
        paginator = SectionPaginator(section, { newGroups ->
                                                    adapter?.let {
                                                        it.groups = newGroups
                                                        it.notifyDataSetChanged()
                                                        showCurrentPage()
                                                    }
                                                }, sectionCoversHidden, activityProvider)
        // Must be set before onCreate so that the initial setGroups includes it. The page-change
        // listener also reads it to treat page 0 as leaving the section.
        paginator.headerGroup = headerGroup

        val activity = activityProvider()
        val v: View
        val view: FlipView
        if (FlipboardApplication.instance.isTablet) {
            v = View.inflate(activity, R.layout.section_layout, null)
            val sectionFlipView = v.findViewById(R.id.flip_view) as FlipView
            val sectionScrubber = v.findViewById(R.id.scrubber) as SectionScrubber
            scrubber = sectionScrubber

            // Keeps the scrubber on the flipped-to page. Dragging the scrubber jumps without
            // animation; the left and right labels animate to the first page and to the last page
            // (index count - 1).
            sectionFlipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
                override fun onPageChanged(page: Int, fromSwipe: Boolean) {
                    sectionScrubber.position = page
                }
            })
            sectionScrubber.scrubberListener = SectionScrubber.ScrubberListener { page -> sectionFlipView.setCurrentItem(page, false) }
            sectionScrubber.leftLabelClick = View.OnClickListener { sectionFlipView.setCurrentItem(0, true) }
            sectionScrubber.rightLabelClick = View.OnClickListener {
                adapter?.let {
                    sectionFlipView.setCurrentItem(it.count - 1, true)
                }
            }
            view = sectionFlipView
        } else {
            scrubber = null
            view = FlipView(activity)
            v = view
        }
        contentView = v
        view.offscreenPageLimit = 2

        pager = view
        flipView = view

        // Acts only when a flip settles into IDLE. It finds an ad for the landed page, reports the
        // landing and any franchise impressions, then asks the paginator to place a full-page ad
        // and build one more page.
        flipStateListener = object : FlipView.OnFlipStateChangeListener {
            override fun onFlipStateChanged(state: FlipView.FlipState) {
                if (state == FlipView.FlipState.IDLE) {
                    val fp = pager as FlipView
                    val sp = paginator

                    val item = fp.currentItem
                    paginatorLog().apply {
                        if (enabled) {
                            debug("Landed on page " + item)
                        }
                    }
                    // The current item can be past the end of groups, for example before groups
                    // arrive. The ad and impression steps are then skipped, but placeFullPageAd
                    // and paginateSinglePage still run.
                    val curGroup: Group? = if (item < sp.groups.size) sp.groups[item] else null
                    if (curGroup != null) {
                        // prefer the group's ad asset, then an item's ad, then the franchise's ad
                        var ad: Ad? = curGroup.asset?.ad
                        if (ad == null) {
                            for (s in sp.groups[item].items) {
                                if (s.flintAd != null) {
                                    ad = s.flintAd
                                    break
                                }
                            }
                            if (ad == null && sp.groups[item].franchiseMeta != null) {
                                ad = sp.groups[item].franchiseMeta?.item?.flintAd
                            }
                        }

                        paginatorLog().apply {
                            if (enabled) {
                                debug("Ad here: " + ad?.ad_id)
                            }
                        }

                        // Reports the page index, the chosen ad (possibly null) and how many items
                        // the group holds.
                        sp.adManager.onPageLanded(item, ad, curGroup.items.size, null)

                        val franchise = curGroup.franchise
                        if (franchise != null) {
                            // Impressions are tracked for each franchise item that has an
                            // impressionValue, then for the franchise itself. This runs on every
                            // landing, so settling on the same page twice tracks them twice.
                            franchise.items?.filter {
                                it.impressionValue != null
                            }?.forEach {
                                FLAdManager.trackImpression(it.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                            }
                            if (franchise.impressionValue != null) {
                                FLAdManager.trackImpression(franchise.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, null)
                            }
                        }
                    }

                    sp.placeFullPageAd()

                    sp.paginateSinglePage()
                }

            }
        }
        flipView.addOnFlipStateChangeListener(flipStateListener)

        // Runs on every page change, whether by swipe or tap. It moves the shown flag, updates the
        // paginator's position and loads, and updates the usage session.
        flipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
            override fun onPageChanged(page: Int, fromSwipe: Boolean) {
                // the previous page is no longer shown
                lastView?.let { FlipboardUtil.setPageShown(it, false) }

                // the new page is shown
                val newView = flipView.currentView
                FlipboardUtil.setPageShown(newView, true)

                lastView = newView

                val curPaginator = paginator

                // adjust page number and load groups at the new position
                curPaginator.page = page
                curPaginator.loadGroupsAt(page)

                // Runs after page and loadGroupsAt so the pending ad is inserted against the new
                // position.
                curPaginator.insertPendingAd()

                // Only past page 0, and only when HappyUser.consumeRatingPending() returns true. A
                // synthetic rate-me item, whose id is made unique by the current time, is put
                // ahead of the ungrouped items. The launch count and time are saved under
                // HappyUser's keys.
                if (page > 0 && HappyUser.consumeRatingPending()) {
                    val rateMeItem = FeedItem()
                    rateMeItem.type = FeedItem.TYPE_RATE_ME
                    rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
                    curPaginator.setUngroupedItems(listOf(rateMeItem) + curPaginator.ungroupedItems)
                    FlipboardManager.instance.settingsPreferences.edit().putInt(HappyUser.rateLaunchKey, FlipboardApplication.launchCount)
                            .putLong(HappyUser.rateTimeKey, System.currentTimeMillis()).apply()
                }
                // Requests one more page when two or fewer groups remain from the current page.
                // For example, 10 groups at page 8 gives 2, so another page is built.
                if (curPaginator.groups.size - curPaginator.page <= 2) {
                    curPaginator.paginateSinglePage()
                }

                // Landing on the header page counts as leaving the section and ends the session.
                // Any other page starts a session if none is active, tagging the enter event as
                // swipe or tap.
                if (page == 0 && paginator.headerGroup != null) {
                    deactivate()
                } else {
                    if (!sessionActive) {
                        val e = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                        e[UsageEvent.CommonEventData.type] = "favorite_section"
                        e[UsageEvent.CommonEventData.method] = if (fromSwipe) "swipe" else "tap"
                        e.submit()
                        activate()
                    }

                    // Counts every non-header page change as a flip. Only REGULAR groups add their
                    // items to visibleItems, whose size is later reported as number_items.
                    usageTracker.scrollCount++
                    val group = paginator.groups.getOrNull(page)
                    if (group?.type == Group.Type.REGULAR) {
                        usageTracker.visibleItems.addAll(group.items)
                    }
                }
            }
        })

        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val sp = paginator

                val newWidth = pager.width
                val newHeight = pager.height

                sp.setViewSize(newWidth, newHeight)
            }
        }
    }

    /**
     * Must run once after construction. Without an activity, nothing is created or subscribed and
     * the presenter stays inert.
     */
    fun onCreate() {
        val coverButtonListener = View.OnClickListener { showSectionContentGuide(this, it) }

        val activity = activityProvider()
        if (activity != null) {
            // Gets the presenter as its click, long-click and menu listener, and a callback that
            // counts scrolls inside pages. The header flags follow showHeader, and showFooter is
            // passed as openedFromThirdParty.
            val sectionAdapter = SectionViewAdapter(activity, section, this, this, this, coverButtonListener, { usageTracker.scrollCount++ }, navFrom, headerHidden = !showHeader, followEnabled = showHeader, openedFromThirdParty = showFooter, usageTracker = usageTracker)
            adapter = sectionAdapter

            val sectionPaginator = paginator

            val act = sectionPaginator.activityProvider()
            if (act != null) {
                // start by showing only header and loading group
                sectionPaginator.setGroups(listOfNotNull(sectionPaginator.headerGroup, sectionPaginator.loadingGroup))

                sectionPaginator.adsNeedInit = true

                val sub: Observable<Section.SectionItemEvent> = sectionPaginator.section.itemEventBus.events()

                // use existing or load items
                val allItems = if (!sectionPaginator.section.updating.get()) {
                                   paginatorLog().apply {
                                       if (enabled) {
                                           debug("Trying to use cached items")
                                       }
                                   }
                                   // Dropping elements leaves only delayedSub's completion, which
                                   // starts the bus subscription. The cached items are handled by
                                   // this inner observeItemEvents, and the bus events by the outer
                                   // call.
                                   val delayedSub: Observable<Section.SectionItemEvent> = sectionPaginator.observeItemEvents(sectionPaginator.getExistingItemsObservable())
                                           .lift(OperatorIgnoreElements.instance<Section.SectionItemEvent>())
                                   // the event bus is only subscribed to once the cached items are exhausted
                                   Observable.create<Section.SectionItemEvent>(OnSubscribeDelaySubscriptionOther(sub, delayedSub))
                               } else {
                                   paginatorLog().apply {
                                       if (enabled) {
                                           debug("Not using cached items")
                                       }
                                   }
                                   sub
                               }

                // Kept on the paginator so destroy can unsubscribe it. bindActivity also ties it
                // to the activity's lifecycle.
                sectionPaginator.subscription = sectionPaginator.observeItemEvents(allItems).bindActivity(act).subscribe()
            }

            flipView.setAdapter(sectionAdapter)
            // pullToRefreshEnabled must be set before onCreate; changing it later adds no refresh
            // page.
            if (pullToRefreshEnabled) {
                val refreshPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, flipView, false) as PullToRefreshPage
                flipView.setStartOverFlipView(refreshPage, object : FlipView.OnOverFlipListener {
                    override fun onOverFlip(amount: Float) {
                        // Compares the over-flip fraction with pullRefreshThreshold (0.25). At 0.3
                        // the page shows that it will refresh and releasing refreshes the section;
                        // at 0.2 releasing does nothing.
                        refreshPage.setWillRefresh(amount > pullRefreshThreshold)
                    }

                    override fun onOverFlipRelease(amount: Float) {
                        if (amount > pullRefreshThreshold) {
                            Section.refresh(section, true)
                        }
                    }
                })
            }

            // In "ondemand" mobile-data mode, over-flipping past the last page loads the next
            // section page. If that adds a loading group, the view flips forward one page to show
            // it.
            if ("ondemand" == NetworkManager.mobileDataSetting) {
                val loadingNextPage = LayoutInflater.from(activity).inflate(R.layout.loading_next_page, flipView, false) as PullToRefreshPage
                loadingNextPage.stateNotOverFlipTextId = R.string.pull_for_next_page
                loadingNextPage.stateOverFlipTextId = R.string.release_for_next_page
                flipView.setEndOverFlipView(loadingNextPage, object : FlipView.OnOverFlipListener {
                    override fun onOverFlip(amount: Float) {
                        loadingNextPage.setWillRefresh(amount > pullRefreshThreshold)
                    }

                    override fun onOverFlipRelease(amount: Float) {
                        if (amount > pullRefreshThreshold) {
                            Section.loadNextPage(section, true)
                            if (paginator.addLoadingGroupIfMissing()) {
                                flipView.setCurrentItem(flipView.currentItem + 1, true)
                            }
                        }
                    }

                })
            } else {
                // Otherwise the end over-flip shows only a plain dark view with no listener.
                val end = View(activity)
                end.setBackgroundColor(ContextCompat.getColor(activity, android.support.design.R.color.background_material_dark))
                flipView.setEndOverFlipView(end, null)
            }

            // update when the number of pages changes
            scrubber?.setNumberOfPages(sectionAdapter.count)
            // The scrubber's page count is set now and again on every adapter data change.
            sectionAdapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(sectionAdapter.count)
                }
            })

            flipView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            // show the invite-to-contribute prompt when the section asks for it
            subscriptions.add(section.sectionChangedObservable.observeOn(AndroidSchedulers.mainThread()).bindActivity(activity).subscribe(Action1<Section.SectionChanged> { sectionChanged ->
                if (sectionChanged is Section.SectionChanged.InviteToContribute) {
                    handleInviteToContribute(activity, section, sectionChanged.invite)
                }
            }))

            // end the session when the app goes into the background and restart it when it comes back
            subscriptions.add(AppStateHelper.events
                    .onMainThread()
                    .doOnNext(Action1<AppStateHelper.Message> { m ->
                        if (sessionActive) {
                            // Reacts only while a session is active. Backgrounding finishes the
                            // session, so the next one reports nav_from "background".
                            // Foregrounding logs a new enter, which is ignored if a session is
                            // still marked started.
                            when (m) {
                                AppStateHelper.Message.FOREGROUNDED -> logSectionEnter()
                                AppStateHelper.Message.BACKGROUNDED -> finishSession("background")
                                else -> {
                                }
                            }
                        }
                    })
                    .subscribe())
            // Without a header group, the first page is section content, so the session starts at
            // once.
            if (paginator.headerGroup == null) {
                activate()
            }// paginator initialized with a header group will activate when seen

            // On resume, the resume time is recorded and tracking starts. On pause, the tracker
            // pauses, but only if it was tracking.
            subscriptions.add(activity.lifecycleProvider.lifecycle()
                    .doOnNext(Action1<ActivityEvent> { event ->
                        if (event == ActivityEvent.RESUME) {
                            usageTracker.resumeTime = SystemClock.elapsedRealtime()
                            usageTracker.tracking = true
                        } else if (event == ActivityEvent.PAUSE && usageTracker.tracking) {
                            usageTracker.pause()
                        }
                    })
                    .subscribe())

            // Usage durations reported for items of a matching section are summed into
            // itemUsageTime, which finishSession adds into time_spent.
            subscriptions.add(SectionViewUsageTracker.usageBus.events()
                    .filter(Func1<ItemUsage, Boolean> { usage -> usage.section.matches(section) })
                    .doOnNext(Action1<ItemUsage> { usage -> usageTracker.itemUsageTime = usageTracker.itemUsageTime + usage.duration })
                    .subscribe())
        }
    }

    /**
     * Ignored while a touch is being held. Handles only views tagged with a non-cover FeedItem,
     * and passes the current groups and the ad manager's pages shown to handleItemClick. The tap
     * is counted only when an activity is available.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.isCurrentTouchHeld) {
            return
        }
        val item = view.tag as FeedItem?
        if (item == null || item.isSectionCover) {
            presenterLog().debug("View had a null tag or item is section cover, can't handle click")
            return
        }
        val section = section
        val activity = activityProvider()
        if (activity != null) {
            handleItemClick(item, section, paginator.groups, paginator.adManager.pagesShown, activity, false, view)
            usageTracker.tapCount++
        }
    }

    /**
     * Returns true, consuming the click, only when the activity exists and is resumed. The clicked
     * view must be a SectionViewHolder, or the cast throws a ClassCastException.
     */
    override fun onLongClick(clickedView: View): Boolean {
        if (FlipboardManager.instance.isCurrentTouchHeld) {
            return false
        }

        val activity = activityProvider()
        return if (activity != null && activity.resumed) {
            val e = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            e[UsageEvent.CommonEventData.type] = UsageEvent.EventAction.long_click
            e[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
            e.submit()

            clickedView as SectionViewHolder

            val item = clickedView.item
            clickedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            ItemActionOverflowMenu(activity, section, item, "layout_overflow").showOverflowMenu("layout")
            true
        } else {
            false
        }
    }

    /** The page in sight changes without a flip when the pages are made (the first page, one made again). */
    private fun showCurrentPage() {
        val view = flipView.currentView ?: return
        // Keeps the shown flag from being cleared and set again on the same view.
        if (view === lastView) return
        lastView?.let { FlipboardUtil.setPageShown(it, false) }
        FlipboardUtil.setPageShown(view, true)
        lastView = view
    }

    /**
     * Marks the paginator entered and opens the session. Calling it again while a session is
     * started logs nothing new.
     */
    fun activate() {
        sessionActive = true

        paginator.entered = true
        logSectionEnter() // this may happen multiple times in a row. if it has already been logged, the call will be ignored.

    }

    fun logSectionEnter() {
        // Only the first call after a finished or never-started session passes. It records the
        // tracker's start time and submits both the usage enter event and the Firebase
        // section_enter event.
        if (sessionStarted.compareAndSet(false, true)) {
            val tracker = usageTracker
            val section = section
            val previousView = navFrom
            tracker.startTime = SystemClock.elapsedRealtime()
            val usageEvent = UsageHelper.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section, null, null)
            usageEvent[UsageEvent.CommonEventData.nav_from] = previousView
            usageEvent.submit()

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, section.tocSection.remoteid)
            bundle.putString(FirebaseAnalytics.Param.SOURCE, previousView)
            val displayTitle = section.displayTitle
            // The title and content type go into the Firebase bundle only when non-null.
            displayTitle?.let { bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, it) }

            val sectionType = section.type
            sectionType?.let { bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, it) }

            getFirebaseAnalytics().logEvent("section_enter", bundle)
        }
    }

    /**
     * The next session reports originalNavFrom as where it came from.
     */
    fun deactivate() {
        paginator.entered = false
        sessionActive = false
        finishSession(originalNavFrom)
    }

    fun finishSession(nextSessionNavFrom: String) {
        // only the first call after a session started submits its stats
        if (sessionStarted.compareAndSet(true, false)) {
            val tracker = usageTracker
            val section = section
            val previousView = navFrom

            // Pausing first folds the current tracking stretch into the tracker before the times
            // below are read.
            if (tracker.tracking) {
                tracker.pause()
            }

            val e = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            e.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            e.set(UsageEvent.CommonEventData.partner_id, section.meta2.partnerId)
            e.set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
            e.set(UsageEvent.CommonEventData.ad_type, section.title)
            e.set(UsageEvent.CommonEventData.referring_section_id, section.subtitle)
            e.set(UsageEvent.CommonEventData.nav_from, previousView)
            e.set(UsageEvent.CommonEventData.type, section.type)
            e.set(UsageEvent.CommonEventData.layout_time_spent, tracker.elapsedTime())
            e.set(UsageEvent.CommonEventData.tap_count, tracker.tapCount)
            e.set(UsageEvent.CommonEventData.number_items, tracker.visibleItems.size)
            e.set(UsageEvent.CommonEventData.flip_count, tracker.scrollCount)

            // Adds item usage to the elapsed time and subtracts accumulatedTime. For example,
            // elapsed 60000 ms plus item usage 5000 ms minus 0 gives 65000 ms, which is recorded.
            // A negative value, or one above 12 hours (43200000 ms), is left out and reported as
            // unwanted.
            val timeSpent = tracker.elapsedTime() + tracker.itemUsageTime - tracker.accumulatedTime
            if (timeSpent <= TimeUnit.HOURS.toMillis(12) && timeSpent >= 0) {
                e[UsageEvent.CommonEventData.time_spent] = timeSpent
            } else {
                Log.mainLog.warn("time_spent in section is too high/low to be accurate")
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "invalid_time_spent_in_section")
            }

            // The paywall status and access level are added only for paywall services.
            if (Account.isPaywallService(section.contentServiceName)) {
                val user = FlipboardManager.instance.user
                val serviceName = section.contentServiceName
                e.set(UsageEvent.CommonEventData.partner_paywall_status, user.getPaywallStatus(serviceName))
                e.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.getPaywallAccessLevel(serviceName))
            }

            e.submit()
            // Starts the next session with zeroed counts and the given nav_from, and marks every
            // group not loaded.
            usageTracker = SectionViewUsageTracker()
            navFrom = nextSessionNavFrom
            paginator.groups.forEach { group -> group.loaded = false }
        }
    }

    /**
     * Returns true for each id it knows, even when no activity is available, and false for any
     * other id.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_view_guide    -> {
                val activity = activityProvider()
                if (activity != null) {
                    ContentDrawerTabletActivity.open(activity, null, "simple_content_guide")
                }
                return true
            }
            R.id.menu_flip_compose  -> {
                UsageHelper.createEvent("flip_compose").submit()
                val activity = activityProvider()
                if (activity != null) {
                    ActivityUtil.openFlipCompose(activity, section.meta2.profileSectionLink, section.tocSection.remoteid)
                }
                return true
            }
            R.id.menu_goto_beginning -> {
                pager.setCurrentItem(0, true)
                return true
            }
            // The shortened link arrives as the pair's second element. It is wrapped in a
            // FeedSectionLink item and shared from the "layout" view.
            R.id.menu_share_section -> {
                val activity = activityProvider() as FlipboardActivity
                FlapClient.shortenSection(activity, section.tocSection.remoteid, section.displayTitle, section.imageUrl, false)
                        .doOnNext(Action1<Pair<*, *>> { shareObject ->
                            val link = FeedSectionLink(section, section.type)
                            link.sourceURL = shareObject.second as String
                            val item = FeedItem(link)
                            SocialHelper.shareItem(activity, section, item, "layout")
                        }).subscribe(ObserverAdapter())
                return true
            }
            R.id.add_to_magazine_menu_item -> {
                val activity = activityProvider()
                if (activity != null) {
                    showCoverMagazineOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
                return true
            }
            R.id.report_menu_item -> {
                val activity = activityProvider()
                if (activity != null) {
                    SocialHelper.flagSection(section, activity)
                }
                return true
            }
            R.id.contribute_menu_item   -> {
                val activity = activityProvider()
                if (activity != null) {
                    showContributeOptions(activity, section)
                }
                return true
            }
            // Shares the same way as menu_share_section, but the request is bound to the
            // activity's lifecycle.
            R.id.menu_share_link    -> {
                val activity = activityProvider()
                if (activity != null) {
                    FlapClient.shortenSection(activity, section.tocSection.remoteid, section.displayTitle, section.imageUrl, false)
                            .doOnNext(Action1<Pair<*, *>> { shareObject ->
                                val link = FeedSectionLink(section, section.type)
                                link.sourceURL = shareObject.second as String
                                SocialHelper.shareItem(activity, section, FeedItem(link), "layout")
                            })
                            .bindActivity(activity).subscribe(ObserverAdapter())
                }
                return true
            }
            R.id.menu_sync          -> {
                val activity = activityProvider()
                if (activity != null) {
                    SyncJob(activity, listOf(section)).start()
                }
                return true
            }
            R.id.density_menu_item   -> {
                val activity = activityProvider()
                if (activity != null) {
                    val intent = Intent(activity, SettingsDensityActivity::class.java)
                    intent.putExtra("sid", section.tocSection.remoteid)
                    activity.startActivity(intent)
                }
                return true
            }
            R.id.stop_audio_menu_item -> {
                FLAudioManager.instance?.stop()
                return true
            }
            // Search opens only on tablets; on phones the item is still reported as handled.
            R.id.menu_search        -> {
                if (FlipboardApplication.instance.isTablet) {
                    val searchIntent = Intent(activityProvider(), SearchTabletActivity::class.java)
                    val activity = activityProvider()
                    if (activity != null) {
                        activity.startActivity(searchIntent)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Undoes onCreate. It discards the current ad, unsubscribes the paginator's item feed and
     * every stored subscription, removes the layout and flip-state listeners, and finishes an
     * active session with originalNavFrom.
     */
    fun destroy() {
        val curPaginator = paginator

        paginatorLog().apply {
            if (enabled) {
                debug("Destroying paginator " + curPaginator)
            }
        }

        curPaginator.adManager.discardAd()

        val sub = curPaginator.subscription
        sub?.unsubscribe()
        curPaginator.subscription = null

        val viewTree = flipView.viewTreeObserver
        viewTree?.removeOnGlobalLayoutListener(layoutListener)

        flipView.removeOnFlipStateChangeListener(flipStateListener)
        subscriptions.forEach { it.unsubscribe() }
        subscriptions.clear()
        if (sessionActive) {
            deactivate()
        }
    }

    companion object {
        /** How far past the first or last page, as a fraction of the page, an over-flip must go to refresh or load more. */
        const val pullRefreshThreshold = 0.25f

        /**
         * Skips cover-story sections. The anchor is the given view or, when that is null, the
         * current page's content-guide view. The guide is chosen in the order root board, board,
         * magazine, topic, profile, then default. For any non-cover section, guideAnchorView is
         * set even when no guide opens, so it may be null.
         */
        @JvmStatic
        fun showSectionContentGuide(presenter: SectionViewPresenter, view: View?) {
            // make sure this doesn't apply the cover section
            if (!presenter.section.isCoverStories) {

                val curView: View?
                if (view == null) {
                    val curPager = presenter.pager
                    val pageView = curPager.currentView
                    curView = pageView?.findViewById(R.id.section_cover_content_guide)
                } else {
                    curView = view
                }

                val activity = presenter.activityProvider()

                if (curView != null && activity != null) {
                    val section = presenter.section
                    when {
                        section.isRootBoard -> {
                            showContentGuide(activity, section, UsageEvent.MethodEventData.content_guide, "fast_section_switcher")
                        }
                        section.isBoard -> {
                            showBoardGuide(activity, section, "fast_section_switcher")
                        }
                        section.isMagazine -> {
                            showMagazineGuide(activity, section, "fast_section_switcher")
                        }
                        section.isTopic -> {
                            showTopicGuide(activity, section, "fast_section_switcher")
                        }
                        section.isFlipboardProfile -> {
                            showProfileGuide(activity, section, "fast_section_switcher")
                        }
                        else -> showDefaultGuide(activity, section, "fast_section_switcher")
                    }
                }
                presenter.guideAnchorView = curView
            }
        }
    }
}
