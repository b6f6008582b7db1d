/*
 * Runs the home screen as a horizontal pager of carousel pages: the profile, the user's sections
 * and a board-creation page, with a header whose buttons move the pager or open other screens.
 * Launch intents and saved state pick the section to select, and every rebuild of the pages goes
 * through refreshCarousel, which waits for the user data cache. tryUpdateContent asks sections for
 * new content when the screen opens, resumes or settles after a scroll. Creating a board records
 * it in newlyAddedSection so that a later refresh can page to it. Onboarding state 1 covers the
 * screen with SplashPagePresenter, and state 2 locks paging until the final onboarding sheet
 * unlocks it.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

import butterknife.bindView

import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.app.getFirebaseAnalytics
import flipboard.create_magazine.addToHomeKey
import flipboard.create_magazine.magazineIdKey
import flipboard.gui.EduSheet
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.notifications.NotificationSubTabsFragment
import flipboard.gui.section.SectionViewAdapter
import flipboard.io.UserDataCache
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.getConfigSetting
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.stringExtra
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.FirstLaunchHelper
import flipboard.util.OnboardingTracker
import flipboard.util.bindActivity
import flipboard.widget.FlipboardWidgetManager

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Assigned in onCreate after the first-launch redirect; the other members read it and assume
     * it is already set.
     */
    lateinit var homeCarouselPagerAdapter: HomeCarouselPagerAdapter
    /**
     * Set while a board is being created and read by refreshCarousel, which clears it once the new
     * board has a position in the pager.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * Holds either a retry of board creation that waits on a login result or the afterCommit
     * callback of the last refreshCarousel. onActivityResult drops it when the login is cancelled.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * While true, setCarouselLocked has turned off the header and paging, and back does not return
     * to cover stories.
     */
    private var carouselLocked = false
    private var finalOnboardingShown = false
    /**
     * Records how the profile page was reached ("toc" or "avatar") so that onPageSelected can log
     * it. It is cleared whenever the profile page is selected.
     */
    private var pendingProfileSource: String? = null
    /** Skips the content update on the first resume, which directly follows [onCreate] */
    private var firstResume = true

    /**
     * These views are resolved lazily, so they may only be read after setContentView in onCreate.
     */
    val viewPager: HomeCarouselViewPager
            by bindView(R.id.page_adapters_page_view_pager)
    private val headerViewWrapper: View by bindView(R.id.header_view_wrapper)
    val headerView: HomeCarouselHeaderView by bindView(R.id.header_view)
    private val slidingTitleLayout: SlidingTitleLayout by bindView(R.id.sliding_title_layout)

    /**
     * The stored action runs once, after the base class's own pending work, and is cleared so a
     * later call cannot repeat it.
     */
    override fun runPendingAction() {
        super.runPendingAction()
        pendingAction?.invoke()
        pendingAction = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first launch the intent's extras are forwarded to the first-launch screen and this
        // activity finishes before any layout or adapter is set up.
        if (FlipboardManager.instance.isFirstLaunch()) {
            val intent = ActivityUtil.getFirstLaunchIntent(this)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtras(getIntent())
            startActivity(intent)
            finish()
            return
        }

        setupWindow()
        setContentView(R.layout.home_carousel)

        // Tracks whether the last scroll report had a page fully visible; it lets onScroll react
        // only to changes between the two cases.
        var isFirstFrame = true
        // A null topic is ignored, so the adapter can report taps that carry no topic.
        val onCreateBoard: (TopicInfo?) -> Unit = { topic -> topic?.let { onCreateBoardClicked(it) } }
        // The header wrapper is brought to the front once a page is fully visible again
        val onScroll = { percentageVisible: Float ->
            if (percentageVisible == 1f && !isFirstFrame) {
                // For reports 1, 0.6, 0.3, 1 from a settled pager, the first 1 does nothing, 0.6
                // brings the header to the front, 0.3 does nothing, and the last 1 brings the
                // wrapper forward and starts a content update.
                headerViewWrapper.bringToFront()
                isFirstFrame = true
                tryUpdateContent()
            } else if (percentageVisible != 1f && isFirstFrame) {
                headerView.bringToFront()
                isFirstFrame = false
            }
        }

        // The adapter receives the header and title views and both callbacks, so it drives header
        // scrolling and board creation from its pages.
        homeCarouselPagerAdapter = HomeCarouselPagerAdapter(this, viewPager, headerView,
                slidingTitleLayout, onCreateBoard, onScroll)
        viewPager.adapter = homeCarouselPagerAdapter
        swipeBackEnabled = false

        headerView.setSettingsClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        headerView.setFindFriendsClickListener {
            ActivityUtil.openFindFriends(this, FlipboardManager.instance.user.uid, "profile")
        }
        headerView.setNotificationsClickListener {
            showNotificationsSheet()
        }
        headerView.setSearchClickListener {
            ActivityUtil.openSearch(this, "boards")
        }
        // The source is stored before the page changes so that onPageSelected can log "toc"; the
        // TOC is shown only when the profile page exists.
        headerView.setTocClickListener {
            pendingProfileSource = "toc"
            viewPager.currentItem = PROFILE_PAGE_POSITION
            homeCarouselPagerAdapter.profilePage?.showContentPage(ProfileContentPage.TOC)
        }
        headerView.setProfileClickListener {
            pendingProfileSource = "avatar"
            viewPager.currentItem = PROFILE_PAGE_POSITION
        }
        headerView.setLogoClickListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_logo, UsageEvent.EventCategory.general)
            // The last-page check is made first, so a current page that is both last and the
            // profile page is reported as "find_your_passion".
            val from = when {
                homeCarouselPagerAdapter.isLastPage(viewPager.currentItem) -> {
                    "find_your_passion"
                }
                viewPager.currentItem == PROFILE_PAGE_POSITION -> {
                    "profile"
                }
                else -> {
                    "home_carousel"
                }
            }
            usageEvent[UsageEvent.CommonEventData.nav_from] = from
            usageEvent.submit()
            viewPager.currentItem = COVER_STORIES_POSITION
        }

        var restoreSectionId: String? = null
        var restoreSectionWasOpen = false
        // A saved section is restored only with the experiment on and when the state is younger
        // than the limit. The limit comes from the flag in milliseconds when it is positive, or
        // else from config seconds times 1000: with 300 s, the limit is 300000 ms, and a state
        // saved at elapsed 1000000 and read at 1200000 (age 200000) is restored.
        if (ExperimentFlags.fastStateRestoreEnabled && savedInstanceState != null) {
            val timestamp = savedInstanceState.getLong(SAVED_SECTION_ID_TIMESTAMP)
            val maxRestoreAge: Long = if (ExperimentFlags.maxStateRestoreAgeMs > 0) {
                ExperimentFlags.maxStateRestoreAgeMs
            } else {
                getConfigSetting().MaxStateRestoreAgeSeconds * 1000L
            }
            // Both times come from elapsedRealtime, the clock that onSaveInstanceState used for
            // the timestamp.
            if (SystemClock.elapsedRealtime() - timestamp < maxRestoreAge) {
                restoreSectionId = savedInstanceState.getString(SAVED_SECTION_ID)
                restoreSectionWasOpen = savedInstanceState.getBoolean(
                        SAVED_SECTION_WAS_OPEN, restoreSectionWasOpen)
            }
        }
        // The intent is handled on every creation; with no restore, the section id is null and the
        // flag false.
        handleIntent(intent, restoreSectionId, restoreSectionWasOpen)

        FlipboardManager.addToolbarPadding(contentView)

        // Back first closes an open sheet, then returns an unlocked carousel to cover stories;
        // false leaves the press to the default handling.
        setOnBackPressedListener(object : FlipboardActivity.OnBackPressedListener {
            override fun onBackPressed(): Boolean {
                return if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet()
                    true
                } else if (!carouselLocked
                        && viewPager.currentItem != COVER_STORIES_POSITION) {
                    viewPager.currentItem = COVER_STORIES_POSITION
                    true
                } else {
                    false
                }
            }
        })

        if (getIntent().stringExtra(EXTRA_LAUNCH_FROM) == LAUNCH_FROM_WIDGET) {
            FlipboardWidgetManager.trackWidgetTap(getIntent(), Section.COVER_STORIES_ID, null, null)
        }

        val user = FlipboardManager.instance.user
        // The user is refreshed only when needsRefresh reports stale data for the current
        // wall-clock time.
        if (user.needsRefresh(System.currentTimeMillis())) {
            user.refresh(null)
        }

        // Both subscriptions are tied to this activity through bindActivity. User events rebuild
        // the carousel only when forceUpdate is set; any cache event rebuilds it and selects cover
        // stories.
        user.eventBus.events()
                .bindActivity(this)
                .subscribe(Action1 { event: User.UserEvent ->
                    if (event.forceUpdate) {
                        refreshCarousel()
                    }
                })
        UserDataCache.eventBus.events()
                .bindActivity(this)
                .subscribe(Action1<Any?> {
                    refreshCarousel(Section.COVER_STORIES_ID)
                })

        // State 1 defers the content update to the splash page's callback; state 2 locks paging
        // and then updates at once.
        when (OnboardingTracker.onboardingState) {
            1 -> {
                val splashPagePresenter = SplashPagePresenter(this) {
                    tryUpdateContent()
                }
                // The splash view is added above the carousel layout at full size, and its back
                // listener is registered after the carousel's one.
                splashPagePresenter.activity.addContentView(splashPagePresenter.view,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT))
                splashPagePresenter.activity.setOnBackPressedListener(splashPagePresenter.backPressedListener)
                val userType = if (FlipboardManager.instance.user.isAnonymous()) {
                    UsageEvent.MethodEventData.anonymous_user
                } else {
                    UsageEvent.MethodEventData.existing_user
                }
                // The splash-page entry is reported twice, to usage events and to Firebase, both
                // with the same anonymous or existing user type.
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.splash_page)
                        .set(UsageEvent.CommonEventData.method, userType)
                        .submit()
                val firebaseAnalytics = getFirebaseAnalytics()
                val eventType = "enter_splash_page"
                val params = Bundle()
                params.putString("user_type",
                        if (FlipboardManager.instance.user.isAnonymous())
                            "anonymous_user"
                        else
                            "existing_user")
                firebaseAnalytics.logEvent(eventType, params)
            }
            2 -> {
                setCarouselLocked(true)
                tryUpdateContent()
            }
            // Opening the screen loads the sections that need it; state 1 does so when the
            // splash page goes.
            else -> tryUpdateContent()
        }

        // `lastCacheTrimMs` is compared across activity instances. The cache is trimmed at most
        // once per `GC_INITIATION_PERIOD`, however often the activity is created.
        val now = SystemClock.elapsedRealtime()
        if (now - lastCacheTrimMs > GC_INITIATION_PERIOD) {
            UserDataCache.trimCache()
            lastCacheTrimMs = now
        }

        // Added only at the end, so page changes made while the launch intent is handled above are
        // not reported to this listener.
        viewPager.addOnPageChangeListener(pageChangeListener)
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        // Starts at -1 so that the first selection always acts; a repeat of the same position is
        // ignored.
        private var lastPosition = -1

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
            if (lastPosition != position) {
                lastPosition = position
                getCurrentSection()?.let { currentSection ->
                    UsageHelper.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, currentSection)
                            .submit()
                }
                if (position == PROFILE_PAGE_POSITION) {
                    // Entry is logged only when the profile page has been built; the source is
                    // cleared in either case, so a later swipe logs "swipe_right".
                    if (homeCarouselPagerAdapter.profilePage != null) {
                        ProfilePage.logEnter(pendingProfileSource ?: "swipe_right")
                    }
                    pendingProfileSource = null
                } else if (position == COVER_STORIES_POSITION) {
                    tryShowCoverStoriesHint()
                } else if (position == homeCarouselPagerAdapter.count - 1) {
                    if (homeCarouselPagerAdapter.creatorPresenter != null) {
                        BoardCreatorPresenter.trackPageImpression()
                    }
                }
            }
        }
    }

    private fun showNotificationsSheet() {
        // The sheet peeks at two thirds of the layout height: a layout 1800 px tall gives a peek
        // translation of 1200.
        bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2f / 3f)
        NotificationSubTabsFragment.newInstance(true)
                .show(supportFragmentManager)
    }

    /**
     * A new intent carries no saved state, so nothing is restored and no open section is reopened.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent, null, false)
    }

    /**
     * Onboarding state 1 overrides any action. Notifications, profile and creator actions clear
     * the selection, and a section action takes its id from the extra (null when the extra is
     * absent). With no action, the restored id is used, else cover stories. The carousel is
     * refreshed in every case.
     */
    private fun handleIntent(intent: Intent, restoreSectionId: String?, restoreSectionWasOpen: Boolean) {
        var selectedSectionId: String? = restoreSectionId
        val action = intent.stringExtra(EXTRA_ACTION)
        if (OnboardingTracker.onboardingState == 1) {
            selectedSectionId = null
        } else if (action == ACTION_OPEN_NOTIFICATIONS) {
            showNotificationsSheet()
            selectedSectionId = null
        } else if (action == ACTION_OPEN_PROFILE) {
            viewPager.setCurrentItem(PROFILE_PAGE_POSITION, false)
            // Posted to the header's message queue, so the progress is set after the work that is
            // running now.
            headerView.post { headerView.setScrollProgress(-1f) }
            selectedSectionId = null
        } else if (action == ACTION_OPEN_SECTION) {
            selectedSectionId = intent.stringExtra(EXTRA_SECTION_ID)
        } else if (action == ACTION_OPEN_CREATOR) {
            viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
            selectedSectionId = null
        } else if (selectedSectionId == null) {
            selectedSectionId = Section.COVER_STORIES_ID
        }
        refreshCarousel(selectedSectionId, restoreSectionWasOpen)
    }

    override fun onResume() {
        super.onResume()
        FlipboardManager.onActivityResumed(this)

        // A section counts as current only while a flip view is open in the adapter; otherwise no
        // preview event is sent.
        val currentSection: Section? = homeCarouselPagerAdapter.takeIf {
            it.activeFlipView != null
        }?.getSectionAt(viewPager.currentItem)
        currentSection?.let { section ->
            UsageHelper.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, section).submit()
        }

        // The first resume follows onCreate, which has already started an update; later resumes
        // skip the section on screen.
        if (!firstResume) {
            tryUpdateContent(currentSection)
        }
        firstResume = false
    }

    private fun tryUpdateContent(currentSection: Section? = null) {
        // Waits on the user data cache on the IO scheduler and turns it into sections with
        // OneByOne, then adds cover stories and the user's sections after it. UpdateContentFilter
        // decides which sections need content, the current section is dropped, and distinct stops
        // a section seen twice from being fetched twice. Each section left then calls fetchNew.
        UserDataCache.observeUserData()
                .subscribeOnIo()
                .concatMap(OneByOne<Section>())
                // The user's sections: cover stories (kept apart from the favorites) and the others.
                .concatWith(Observable.from(listOf(FlipboardManager.instance.user.coverStoriesSection) + FlipboardManager.instance.user.sections))
                .filter(UpdateContentFilter)
                .filter(Func1 { section: Section -> currentSection == null || !section.matches(currentSection) })
                .distinct()
                .doOnNext(Action1 { section: Section -> section.fetchNew() })
                .subscribe(ObserverAdapter())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful login only the header is refreshed; the stored board-creation retry
        // stays for runPendingAction. A cancelled login drops it.
        if (requestCode == REQUEST_LOGIN_TO_CREATE_BOARD) {
            if (resultCode == Activity.RESULT_OK) {
                headerView.refreshUser(this)
            } else {
                pendingAction = null
            }
        } else if (requestCode == REQUEST_CREATE_CUSTOM_MAGAZINE && resultCode == Activity.RESULT_OK && data != null) {
            val magazineRemoteId = data.getStringExtra(magazineIdKey)
            val openCreatedBoard = data.getBooleanExtra(addToHomeKey, false)
            val isCreatingForFirstTime = data.getBooleanExtra(EXTRA_IS_CREATING_FOR_FIRST_TIME, false)
            if (openCreatedBoard) {
                // The pager jumps to the creator page at once, then pages with a delay to the new
                // magazine's position; a missing id is searched as an empty string.
                viewPager.setCurrentItem(homeCarouselPagerAdapter.count - 1, false)
                viewPager.setCurrentItemWithDelay(homeCarouselPagerAdapter.findSectionPosition(magazineRemoteId.orEmpty()), action = null)
            }
            // On a first creation, the magazine is looked up among the user's magazines by remote
            // id and opened only if it is found.
            if (isCreatingForFirstTime) {
                val magazine = FlipboardManager.instance.user.magazines.find {
                    it.remoteid == magazineRemoteId
                }
                magazine?.let {
                    it.goToSystemMagazine(this, "magazine_create")
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val currentSection = getCurrentSection()
        // The id is null on pages without a section, so onCreate then restores nothing specific
        // and falls back to cover stories.
        outState.putString(SAVED_SECTION_ID, currentSection?.tocSection?.remoteid)
        outState.putLong(SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        // The open flag is written only when a flip view is active; when it is absent, onCreate
        // reads the default false.
        if (homeCarouselPagerAdapter.activeFlipView != null) {
            outState.putBoolean(SAVED_SECTION_WAS_OPEN, true)
        }
    }

    /**
     * Sections are set on the main thread for each value the cache emits, with the requested
     * selection. afterCommit becomes the pending action, errors are only printed, and completion
     * tries the final onboarding sheet.
     */
    fun refreshCarousel(selectedSectionId: String? = null, restoreOpenSection: Boolean = false,
                        afterCommit: (() -> Unit)? = null) {
        val refresh = UserDataCache.observeUserData()
                .subscribeOnIo()
                .doOnNext(Action1 { })
                .observeOnMain()
                .doOnNext(Action1 {
                    homeCarouselPagerAdapter.setSections(FlipboardManager.instance.user.sections,
                            selectedSectionId, restoreOpenSection)
                    pendingAction = afterCommit
                    // A board just created is paged to once the carousel holds it.
                    val added = newlyAddedSection
                    // -1 means no board is pending or it is not in the pages yet; the board then
                    // stays pending for a later refresh. With the board found at 5, the pager
                    // moves there with no delay and runs the creation animation.
                    val position = added?.let { homeCarouselPagerAdapter.findSectionPosition(it.remoteId, false) } ?: -1
                    if (added != null && position >= 0) {
                        newlyAddedSection = null
                        viewPager.setCurrentItemWithDelay(position, 0L, TryAnimateNewBoardCreationAction(this, added.canPersonalize))
                    }
                })
                .doOnError(Action1 { e: Throwable -> e.printStackTrace() })
                .doOnCompleted(Action0 { tryShowFinalNewUserOnboardingEdu() })
        refresh.subscribe(SubscriberAdapter())
    }

    override fun getPageName(): String {
        // The when covers every CarouselPage subtype, so it needs no else branch.
        return when (homeCarouselPagerAdapter.pages[viewPager.currentItem]) {
            is CarouselPage.ProfileCarouselPage -> "home_carousel_profile"
            is CarouselPage.CreatorCarouselPage -> "home_carousel_board_creation"
            is CarouselPage.SectionCarouselPage -> "home_carousel_section"
        }
    }

    override fun getCurrentSection(): Section? {
        return homeCarouselPagerAdapter.getSectionAt(viewPager.currentItem)
    }

    /**
     * Anonymous users get a sheet whose button stores a retry of this same call and opens login
     * for result. A CustomBoardInfo opens custom magazine naming instead, and any other topic
     * creates the board behind a progress dialog.
     */
    fun onCreateBoardClicked(boardTopicInfo: TopicInfo) {
        if (FlipboardManager.instance.user.isAnonymous()) {
            UsageHelper.trackEduShown(UsageEvent.EventDataType.create_account,
                    UsageEvent.MethodEventData.anonymous_user)
            val eduSheet = EduSheet.createDefault(this,
                    R.string.onboarding_create_board_as_anonymous_user_title,
                    R.string.onboarding_create_board_as_anonymous_user_content)
            eduSheet.setPrimaryAction(R.string.onboarding_create_board_as_anonymous_user_button) {
                pendingAction = {
                    onCreateBoardClicked(boardTopicInfo)
                }
                ActivityUtil.openLoginForResult(this, REQUEST_LOGIN_TO_CREATE_BOARD)
            }
            eduSheet.setSecondaryAction(R.string.onboarding_create_board_as_anonymous_user_dismiss)
            eduSheet.show()
            return
        }

        // Special-case custom board naming
        if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            makeCustomMagazine(this, true, "home_carousel")
            return
        }

        val progressDialogFragment = FLProgressDialogFragment()
        progressDialogFragment.setMessage(R.string.create_board_progress_dialog_text)
        progressDialogFragment.show(this, "creating_board")

        val createBoard: Observable<Section>
        // Topics are created on the server and fetched at once; other infos become a local Section
        // that is only added as a favorite.
        if (boardTopicInfo.isTopic()) {
            createBoard = FlapClient.client.createBoard(boardTopicInfo.title, boardTopicInfo.remoteid,
                    listOf(boardTopicInfo.remoteid))
                    .map(Func1 { response -> response.toSection() })
                    .doOnNext(Action1 { section: Section -> section.fetchNew() })
                    .doOnError(Action1 { e: Throwable -> e.printStackTrace() })
        } else {
            val unsavedOpenBoard = Section(boardTopicInfo.remoteid, Section.DEFAULT_TYPE,
                    boardTopicInfo.title, boardTopicInfo.service, null, false)
            createBoard = Observable.just(unsavedOpenBoard)
        }
        createBoard
                .subscribeOnIo()
                .flatMap(Func1 { section: Section ->
                    newlyAddedSection = NewlyAddedSection(section.sectionId, boardTopicInfo.isTopic())
                    FlipboardManager.instance.user.addFavorite(section)
                })
                .observeOnMain()
                .doOnTerminate(Action0 {
                    progressDialogFragment.dismiss()
                })
                .doOnError(Action1 { throwable: Throwable ->
                    if (throwable is MaxFavoritesReachedException) {
                        showFavoritesReorder(this, boardTopicInfo.title)
                    } else {
                        // if we fail on any of these, alert the user
                        val dialog = FLAlertDialogFragment()
                        dialog.setTitleResource(R.string.create_board_from_search_alert_dialog_title)
                        dialog.setMessageResource(R.string.create_board_from_search_alert_dialog_message)
                        dialog.show(this, "error_creating_board")
                        throwable.printStackTrace()
                    }
                })
                .subscribe(ObserverAdapter())
    }

    override fun getFeedItems(): List<FeedItem> {
        // Items come from the page group shown in the active flip view. An empty list is returned
        // when no flip view is open or the group has no items.
        val currentPage = homeCarouselPagerAdapter.activeFlipView
        if (currentPage != null) {
            val sectionViewAdapter = currentPage.adapter as SectionViewAdapter
            val sectionPage = sectionViewAdapter.groups[currentPage.currentItem]
            return sectionPage.items ?: ArrayList()
        }
        return ArrayList()
    }

    override fun handleBackPressed() {
        onBackPressed()
    }

    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * newIntent maps these types onto intent actions. CoverStories is a ShowSection with the cover
     * stories id, and Toc is a Profile, so it opens the profile page like Profile does.
     */
    sealed class Action {
        open class ShowSection(val sectionId: String) : Action()
        class CoverStories : ShowSection(Section.COVER_STORIES_ID)
        open class Profile : Action()
        class Toc : Profile()
        class Notifications : Action()
        class CreateBoard : Action()
    }

    /**
     * Locking turns off both the header and pager scrolling; unlockCarousel is the public way
     * back.
     */
    private fun setCarouselLocked(locked: Boolean) {
        carouselLocked = locked
        headerView.setEnabled(!locked)
        viewPager.setScrollEnabled(!locked)
    }

    val isCarouselLocked: Boolean
        get() = carouselLocked

    val isFinalOnboardingShown: Boolean
        get() = finalOnboardingShown

    fun markFinalOnboardingShown() {
        finalOnboardingShown = true
    }

    fun unlockCarousel() {
        setCarouselLocked(false)
    }

    fun tryShowFinalNewUserOnboardingEdu() {
        if (carouselLocked) {
            // The pager scrolls to the last page and shows the final sheet there, which unlocks the
            // carousel. The `finalOnboardingShown` guard means that step runs at most once per activity.
            viewPager.setCurrentItemWithDelay(homeCarouselPagerAdapter.count - 1, 0L) {
                if (!finalOnboardingShown) {
                    finalOnboardingShown = true
                    FinalNewUserOnboardingAction(this)()
                }
            }
        }
    }

    /** The cover-stories hint, once shown; while it is up, it is not shown again. */
    private var coverStoriesHint: EduSheet? = null

    private fun tryShowCoverStoriesHint() {
        // The sheet is created only when no earlier one is still showing and HintManager allows
        // the hint.
        if (coverStoriesHint?.isShowing != true && HintManager.instance.shouldShowHint("hint_home_carousel_cover_stories")) {
            val eduSheet = EduSheet.createDefault(this, R.string.this_is_cover_stories_edu_title,
                    R.string.this_is_cover_stories_edu_content, false)
            coverStoriesHint = eduSheet
            eduSheet.setPrimaryAction(R.string.this_is_cover_stories_edu_button, CoverStoriesHintAction)
            eduSheet.show()
            UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_cover_stories, FirstLaunchHelper.getSignInMethodData())
        }
    }

    companion object {

        private const val SAVED_SECTION_ID = "saved_section_id"
        private const val SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val SAVED_SECTION_WAS_OPEN = "saved_section_id_was_open"
        /**
         * onActivityResult matches these codes; they are internal so that other code in the module
         * can start screens with them.
         */
        internal const val REQUEST_LOGIN_TO_CREATE_BOARD = 1337
        internal const val REQUEST_CREATE_CUSTOM_MAGAZINE = 1338
        /** Once every 15m, trim the user data cache */
        private const val GC_INITIATION_PERIOD = 60000L * 15

        private const val EXTRA_LAUNCH_FROM = "launch_from"
        private const val LAUNCH_FROM_WIDGET = "widget"

        /**
         * JvmOverloads gives Java callers a version without an action. A null action stores a null
         * extra, so handleIntent falls back to restore or cover stories.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, navFrom: String, action: Action? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Only ShowSection writes an extra beyond the action; Toc resolves to the profile
            // action because it is a Profile.
            val actionType = when (action) {
                is Action.Notifications -> {
                    ACTION_OPEN_NOTIFICATIONS
                }
                is Action.Profile -> {
                    ACTION_OPEN_PROFILE
                }
                is Action.CreateBoard -> {
                    ACTION_OPEN_CREATOR
                }
                is Action.ShowSection -> {
                    intent.putExtra(EXTRA_SECTION_ID, action.sectionId)
                    ACTION_OPEN_SECTION
                }
                null -> null
            }
            intent.putExtra(EXTRA_ACTION, actionType)
            return intent
        }
    }
}

/**
 * The page over the home carousel the first time a user past the first launch sees it
 * (onboarding state 1): what the carousel is, and a button that takes it away, runs [onDone] and
 * starts the tour of the carousel (TryRunUserOnboardingAction). Back leaves it up.
 */
class SplashPagePresenter(val activity: HomeCarouselActivity, private val onDone: () -> Unit) {
    /**
     * The overlay is clickable, so touches stop at it and do not reach the carousel below.
     */
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(0xFF000000.toInt())
        isClickable = true
        addView(TextView(activity).apply {
            setText(R.string.splash_page_title)
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 22f
        })
        addView(TextView(activity).apply {
            // The button has a resource id so that other code can find it in the view tree.
            id = R.id.splash_page_button
            setText(R.string.splash_page_button)
            setTextColor(0xFFFFFFFF.toInt())
            // Padding is in raw pixels, not density units.
            setPadding(32, 32, 32, 32)
            setOnClickListener { dismiss() }
        })
    }

    /** Back is kept on the splash page while it shows. */
    val backPressedListener = FlipboardActivity.OnBackPressedListener { view.parent != null }

    /**
     * The view is removed first, so backPressedListener returns false from then on. The safe cast
     * skips removal when the view has no ViewGroup parent, but onDone and the onboarding action
     * still run.
     */
    private fun dismiss() {
        (view.parent as? ViewGroup)?.removeView(view)
        onDone()
        TryRunUserOnboardingAction(activity)()
    }
}
