/*
 * Drives the home carousel's horizontal ViewPager. setFavorites builds a page list of a profile
 * page, a cover-stories section, one section page per favorite and a final creator page, and
 * instantiateItem turns each entry into a view stored by position in views. The same object
 * listens to pager scrolling and transforms pages, so scroll offsets feed the header, the title
 * strip, profile hints and creator progress. transformPage and each section's flip-progress
 * listener shift pages by multiples of pageGap, and activeFlipView, which is set while a section
 * is open past its cover, turns page transforms off.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import butterknife.bindDimen
import butterknife.bindView

import com.trello.rxlifecycle.android.ActivityEvent

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.PopoverWindow
import flipboard.gui.board.CarouselPage.CreatorCarouselPage
import flipboard.gui.board.CarouselPage.ProfileCarouselPage
import flipboard.gui.board.CarouselPage.SectionCarouselPage
import flipboard.gui.section.Grouper
import flipboard.gui.section.SectionViewPresenter
import flipboard.io.UserDataCache
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.Section
import flipboard.service.Section.SectionItemMessage
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindActivity
import flipboard.util.bindView

import java.util.concurrent.TimeUnit

/**
 * The init block registers this object with viewPager as its page-change listener and page
 * transformer, and with slidingTitleLayout as its title source.
 */
class HomeCarouselPagerAdapter(
        val activity: FlipboardActivity,
        private val viewPager: ViewPager,
        private val headerView: HomeCarouselHeaderView,
        val slidingTitleLayout: SlidingTitleLayout,
        private var onCreateBoardClickListener: (TopicInfo?) -> Unit,
        val onSectionOpenListener: (Float) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, ViewPager.PageTransformer, TitleStripElements {
    /**
     * Header height plus its bottom margin is the top space that creator and section pages leave
     * free, both as padding and as the base of the refresh offsets.
     */
    private val headerHeight: Int by activity.bindDimen(R.dimen.toc_header_height)

    private val headerBottomMargin: Int by activity.bindDimen(R.dimen.toc_header_bottom_margin)
    /**
     * Base unit for every horizontal page translation and for the title-strip width of the middle
     * pages.
     */
    private val pageGap: Int by activity.bindDimen(R.dimen.v2_carousel_page_gap)

    /**
     * Non-null while a section's FlipView is past its first page. transformPage does nothing while
     * it is set, and destroyItem clears it when that section's page goes away.
     */
    var activeFlipView: FlipView? = null
    var profilePage: ProfilePage? = null
    var creatorPresenter: BoardCreatorPresenter? = null

    /**
     * Replaced whole by setFavorites; the list index of each entry is its pager position.
     */
    var pages: List<CarouselPage> = emptyList()
    /**
     * Maps pager position to live view. It is filled in instantiateItem, re-keyed in
     * getItemPosition and read to enable and translate neighbours, so a position whose page is not
     * instantiated has no entry.
     */
    val views = SparseArray<View>()
    /**
     * Remote ids of the favorites only, not of cover stories, so title events for other sections
     * are dropped.
     */
    private var sectionIds: List<String?> = emptyList()

    fun isLastPage(position: Int): Boolean = position == count - 1

    /**
     * Changed only in onPageSelected.
     */
    var currentPage: Int = 0

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeping two pages alive on each side gives the flip-progress translation and
        // updateItemEnabled views for the neighbours they move.
        viewPager.offscreenPageLimit = 2
        viewPager.setPageTransformer(true, this)
        viewPager.addOnPageChangeListener(this)
        // With an empty list the carousel still has three pages: profile, cover stories and
        // creator.
        setFavorites(emptyList())
        // A title change for a shown favorite rebuilds the title strip. debounce folds a burst
        // within 200 ms into one rebuild, which runs on the main thread and stops with the
        // activity.
        sectionTitleBus.events()
                .filter { sectionIds.contains(it.remoteid) }
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { slidingTitleLayout.setElements(this) }
                .bindActivity(activity)
                .subscribe()

        // first() ends the subscription after the single DESTROY event, destroying any presenter
        // still held by a section page.
        activity.lifecycleProvider.lifecycle().filter { it == ActivityEvent.DESTROY } // once activity is destroyed, clean everything
                .doOnNext { pages.forEach { (it as? SectionCarouselPage)?.presenter?.destroy() } }
                .first()
                .subscribe()
    }

    fun setFavorites(sectionList: List<Section>) {
        carouselLog().ifDebug { "[setFavorites] ${sectionList.map { it.displayTitle }}" }
        // Capacity covers the favorites plus the profile, cover-stories and creator pages.
        var newPages = ArrayList<CarouselPage>(sectionList.size + 3)
        newPages.add(ProfileCarouselPage(PROFILE_PAGE_POSITION))
        newPages.add(SectionCarouselPage(COVER_STORIES_POSITION, FlipboardManager.instance.user.coverStoriesSection))
        // Each favorite's index is newPages.size when it is created, which is its final position:
        // with three favorites they get 2, 3 and 4, and the creator gets 5.
        sectionList.mapTo(newPages) { SectionCarouselPage(newPages.size, it) }
        sectionIds = sectionList.map { it.tocSection.remoteid }
        newPages.add(CreatorCarouselPage(newPages.size))
        // The new page objects hold no presenters yet. getItemPosition hands the live presenters
        // over to them when the pager re-queries positions.
        pages = newPages
        carouselLog().ifDebug { "               -> $pages" }
        slidingTitleLayout.setElements(this)
        // Cleared here because getItemPosition, run during notifyDataSetChanged, puts each
        // surviving view back under its new position. Enabling and transforming only afterwards
        // makes them act on the re-keyed views.
        views.clear()
        notifyDataSetChanged()
        updateItemEnabled(currentPage)
        transformAllPages()
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Builds the view for the page type, tags it with the page object so destroyItem and
     * getItemPosition can read it back, and returns the view itself as the pager's key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val view = when (page) {
            is ProfileCarouselPage -> {
                val profilePage = ProfilePage(container.context).apply {
                    tag = page
                    container.addView(this)
                }
                // Kept so onPageScrolled can show hints on the profile page.
                profilePage.apply { this@HomeCarouselPagerAdapter.profilePage = this }
            }
            is CreatorCarouselPage -> {
                // A fresh presenter for each instantiation. The field lets onPageScrolled read its
                // scale and offset and drive its progress.
                val creatorPresenter = BoardCreatorPresenter(activity, onCreateBoardClickListener)
                val wrapper = FrameLayout(container.context).apply {
                    tag = page
                    setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                    addView(creatorPresenter.view)
                }
                container.addView(wrapper)
                wrapper.apply { this@HomeCarouselPagerAdapter.creatorPresenter = creatorPresenter }
            }
            is SectionCarouselPage -> {
                val section = page.section
                val group = Grouper.createFavoriteCoverGroup()
                // The presenter's contentView and flipView are used below, so onCreate runs first.
                val presenter = SectionViewPresenter("home_carousel", true, section, null, showHeader = false,
                        showFooter = false, sectionCoversHidden = true, headerGroup = group, activityProvider = { activity })
                presenter.onCreate()
                // Stored on the page so destroyItem, setSections and the DESTROY handler can reach
                // it.
                page.presenter = presenter

                val ptrView = FLSwipeRefreshLayout(container.context).apply {
                    tag = page
                    addView(presenter.contentView)
                    // The refresh indicator starts below the header plus a start offset, and its
                    // end offset is the end dimension added to that same base.
                    val offset = headerHeight + headerBottomMargin + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_ptr_offset_start)
                    setRefreshOffsets(offset, activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_ptr_offset_end) + offset)
                    setColorSchemeResources(R.color.brand_red)
                    setOnRefreshListener { Section.refresh(section, true) }

                    // Mirror the section's fetch state in the refresh indicator; the events of a
                    // fetch are kept until the main thread takes them (a fetch posts one per item).
                    section.itemEventBus.events().bindView(this).filter { !it.abbreviated }.onBackpressureBuffer().observeOnMain().subscribe {
                        when (it.message) {
                            SectionItemMessage.FETCH_TRIGGERED -> isRefreshing = true
                            SectionItemMessage.EXCEPTION, SectionItemMessage.FETCH_ENDED -> isRefreshing = false
                            else -> { /* Ignored */
                            }
                        }
                    }
                }
                container.addView(ptrView)

                // If the section is flipped past its first page, a back press flips it back to
                // page 0 and returns true to consume the press. On page 0 it returns false.
                val backListener = FlipboardActivity.OnBackPressedListener {
                    val notOnFirstPage = presenter.flipView.currentItem != 0
                    if (notOnFirstPage) {
                        presenter.flipView.setCurrentItem(0, true)
                    }
                    notOnFirstPage
                }
                page.backListener = backListener
                activity.addOnBackPressedListener(backListener)

                // Progress within 0.001 of an end snaps to it, so 0.9995 becomes 1f and listeners
                // see exact endpoints.
                presenter.flipView.setOnFlipProgressChangeListener { progress, flipPosition, direction ->
                    val adjustedProgress = when {
                        progress < 0.001 -> 0f
                        progress > 0.999 -> 1f
                        else -> progress
                    }
                    // A forward flip from page 0 reports the progress itself. A backward flip onto
                    // page 0 reports 1 minus the progress, so both run the same scale.
                    if (direction == 0 && flipPosition == 0) {
                        this.onSectionOpenListener(adjustedProgress)
                    } else if (direction == 1 && flipPosition == 0) {
                        this.onSectionOpenListener(1 - adjustedProgress)
                    }
                    // Horizontal translation only happens while the section's cover is flipping:
                    // a forward flip from the first page of a section, or a backward flip that
                    // lands on page 0. Deeper flips leave the carousel where it is.
                    if (direction == 0 && flipPosition == 0 || flipPosition == 0 && direction == 1) {
                        val isCoverLeft = currentPage == COVER_STORIES_POSITION
                        // The value runs from 0 to -pageGap. With pageGap 20, a forward flip at
                        // 0.5 gives -10, and a backward flip at 0.25 gives 20 * (0.25 - 1) = -15.
                        val translation = pageGap * (if (direction == 0) -adjustedProgress else adjustedProgress - 1)
                        if (isCoverLeft) ptrView.translationX = translation
                        // Neighbours are moved three times as far as this page, so they slide out
                        // of view while the section opens. The profile page at PROFILE_PAGE_POSITION is
                        // never pushed, because the check needs currentPage to be past
                        // COVER_STORIES_POSITION.
                        if (currentPage > COVER_STORIES_POSITION) views[currentPage - 1]?.apply { translationX = -3f * translation }
                        // The right neighbour moves four times as far when cover stories are
                        // current, so with a translation of -10 it moves to -40. The bound skips
                        // the neighbour when it is the last page.
                        if (currentPage < count - 1 - 1) views[currentPage + 1]?.apply { translationX = (if (isCoverLeft) 4f else 3f) * translation }
                    }
                }

                // Going past page 0 marks this section as open. Coming back to page 0 after being
                // open submits a section preview usage event and then clears the mark.
                presenter.flipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
                    override fun onPageChanged(currentPosition: Int, isForward: Boolean) {
                        if (currentPosition > 0) {
                            activeFlipView = presenter.flipView
                        } else {
                            if (activeFlipView != null) {
                                UsageHelper.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.preview, presenter.section).submit()
                            }
                            activeFlipView = null
                        }
                    }
                })
                presenter.flipView.blockParentTouchesAfterFirstPage = true
                ptrView
            }
        }
        carouselLog().ifDebug { "[instantiateItem] $page : NEW (added at $position)" }
        // Only the current page starts enabled; updateItemEnabled keeps this true as pages change.
        view.isEnabled = position == currentPage
        views.put(position, view)
        return view
    }

    /**
     * Undoes instantiateItem. The view's tag tells which per-type resources to release.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        views.remove(position)
        val view = `object` as View
        view.clearAnimation()
        container.removeView(view)
        val page = view.tag
        carouselLog().ifDebug { "[destroyItem] $page : DESTROYED (was at $position)" }

        when (page) {
            is ProfileCarouselPage -> profilePage = null
            is CreatorCarouselPage -> creatorPresenter = null
            is SectionCarouselPage -> {
                // If the destroyed page is the open section, 1f goes to onSectionOpenListener and
                // activeFlipView is cleared, so page transforms resume.
                if (activeFlipView != null && activeFlipView == page.presenter?.flipView) {
                    onSectionOpenListener.invoke(1f)
                    activeFlipView = null
                }
                // Removing the back listener stops it from flipping a presenter that is about to
                // be destroyed.
                page.backListener?.let { activity.removeOnBackPressedListener(it) }
                page.backListener = null
                page.presenter?.destroy()
                page.presenter = null
            }
        }
        // Drops any views still held for removal animations.
        container.clearDisappearingChildren()
    }

    /**
     * Called during notifyDataSetChanged for each live view. It maps the view's old page object to
     * its position in the new pages list and puts the view back into views under that position.
     */
    override fun getItemPosition(`object`: Any): Int {
        val view = `object` as View
        val page = view.tag as CarouselPage
        return when (page) {
            is ProfileCarouselPage -> {
                // Never moves
                views.put(PROFILE_PAGE_POSITION, view)
                carouselLog().ifDebug { "[getItemPosition] $page : UNCHANGED" }
                POSITION_UNCHANGED
            }
            is CreatorCarouselPage -> {
                // Move to the end
                val newIndex = count - 1
                views.put(newIndex, view)
                if (page.index != newIndex) {
                    carouselLog().ifDebug { "[getItemPosition] $page : ${page.index} -> $newIndex" }
                    page.index = newIndex
                    newIndex
                } else {
                    carouselLog().ifDebug { "[getItemPosition] $page : UNCHANGED" }
                    POSITION_UNCHANGED
                }
            }
            is SectionCarouselPage -> {
                // Looks up the position without reporting; -2 means the favorite was removed.
                val newIndex = findSectionPosition(page.section.tocSection.remoteid, false)
                when {
                    newIndex == -2 -> {
                        carouselLog().ifDebug { "[getItemPosition] $page : REMOVED" }
                        // POSITION_NONE makes the pager destroy this view.
                        POSITION_NONE
                    }
                    else -> {
                        views.put(newIndex, view)
                        // pages[newIndex] is the fresh object from setFavorites. Copying the
                        // presenter over keeps the live presenter reachable from the current list.
                        val target = pages[newIndex] as SectionCarouselPage
                        if (target !== page) {
                            target.presenter = page.presenter
                        }
                        // Only a real move returns the new position. The old page object's index
                        // is updated to match.
                        if (page.index != newIndex) {
                            carouselLog().ifDebug { "[getItemPosition] $page : ${page.index} -> $newIndex" }
                            page.index = newIndex
                            newIndex
                        } else {
                            carouselLog().ifDebug { "[getItemPosition] $page : UNCHANGED" }
                            POSITION_UNCHANGED
                        }
                    }
                }
            }
        }

    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the view itself, so identity is enough.
        return view === `object`
    }

    override fun isSpacerPage(index: Int) = isLastPage(index)

    /**
     * Only on tablets is the spacer page also wide.
     */
    override fun isWideLastPage(index: Int) = AndroidUtil.isTablet() && isLastPage(index)

    /**
     * The profile page has no title. The creator's text depends on tablet or phone, and a section
     * without a title shows an ellipsis.
     */
    override fun getPageTitle(index: Int): CharSequence? {
        val item = pages[index]
        return when (item) {
            is ProfileCarouselPage -> null
            is CreatorCarouselPage -> if (AndroidUtil.isTablet()) FlipboardApplication.instance.getString(R.string.create_magazine_with_your_interests) else FlipboardApplication.instance.getString(R.string.create_magazine)
            is SectionCarouselPage -> item.section.displayTitle?.toUpperCase() ?: "\u2026"
        }
    }

    override fun getElementCount() = count

    /**
     * The profile, cover-stories and last elements take no width; every other page takes pageGap.
     */
    override fun getElementWidth(index: Int) = when (index) {
        PROFILE_PAGE_POSITION, COVER_STORIES_POSITION -> 0
        else -> when {
            isLastPage(index) -> 0
            else -> pageGap
        }
    }

    /**
     * Shows [sectionList] as the favorites, then the page of [selectedSectionId] (when it is one
     * of them), open past its cover with [restoreOpenSection].
     */
    fun setSections(sectionList: List<Section>, selectedSectionId: String?, restoreOpenSection: Boolean) {
        setFavorites(sectionList)
        // A null id or a section that is not found leaves only the new favorites in place; -2 is
        // caught by the next check.
        val position = selectedSectionId?.let { findSectionPosition(it, false) } ?: return
        if (position < 0) return
        viewPager.setCurrentItem(position, false)
        if (restoreOpenSection) {
            (pages[position] as? SectionCarouselPage)?.presenter?.flipView?.setCurrentItem(1, false)
        }
    }

    /**
     * Returns null for the profile and creator pages.
     */
    fun getSectionAt(index: Int): Section? {
        val page = pages[index]
        return (page as? SectionCarouselPage)?.section
    }

    /**
     * Looks through the pages for the position of the section with the given id, or -2 if it is missing
     */
    fun findSectionPosition(sectionId: String, reportMissing: Boolean = true): Int {
        // Returns the first match; the cover-stories page is a SectionCarouselPage too, so its id
        // can match.
        pages.forEachIndexed { index, page ->
            if (page is SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }

        // Unless reportMissing is false, an error is reported with both the adapter's pages and
        // the model's pages before -2 is returned.
        if (reportMissing) {
            val message = "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${UserDataCache.currentPages()}"
            val ex = RuntimeException("Section not found in Home Carousel")
            FlipboardUtil.reportError(ex, message)
        }

        return -2
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Whole position plus fraction: halfway from page 3 to page 4 gives 3.5.
        val globalPositionOffset = position + positionOffset
        val fixedPageCount = PROFILE_PAGE_POSITION + 1f
        // Negative before fixedPageCount, positive past the second-to-last page, zero between.
        // With count 6 and 4.5, the offset is 4.5 - 4 = 0.5.
        val offset = when {
            globalPositionOffset < fixedPageCount -> globalPositionOffset - fixedPageCount
            globalPositionOffset > count - 1 - 1f -> globalPositionOffset - (count - 1 - 1f)
            else -> 0f
        }

        headerView.pageOffset = offset
        // With no creator view, scale 1 and offsetY 0 are passed.
        slidingTitleLayout.applyPagerOffset(offset, creatorPresenter?.scale ?: 1f, creatorPresenter?.offsetY ?: 0f)

        // Hints logic
        val hintOffset = 1 - JavaUtil.clamp(globalPositionOffset - PROFILE_PAGE_POSITION, 0f, 1f)
        profilePage?.apply {
            // Hints are tried once each time the pager settles fully on the profile page. The flag
            // resets, and the keyboard hides, once it scrolls away.
            if (!hintsShown && hintOffset == 1f) {
                hintsShown = true

                if (OnboardingTracker.onboardingState >= 3) {
                    val availableHints = listOf(Hint.TOC_TILE_OPTIONS, Hint.MAGAZINE_TILE_OPTIONS)
                    // Picks the first hint whose content page is showing and that HintManager
                    // still allows.
                    val hintToShow: Hint? = availableHints.firstOrNull { hint -> contentPage == hint.requiredContentPage && HintManager.instance.shouldShowHint(hint.hintType) }
                    hintToShow?.let { hint ->
                        viewFlipper.findViewById<View?>(hint.anchorViewId)?.let { hintTargetView ->
                            val hintTextView = LayoutInflater.from(context).inflate(R.layout.hint_with_icon, null) as TextView
                            hintTextView.setText(hint.hintStringResId)
                            // The popover's callback long-clicks the anchor view. Dismissing it
                            // records the hint as shown.
                            PopoverWindow(context, hintTargetView, hintTextView, PopoverWindow.Orientation.VERTICAL, ContextCompat.getColor(context, R.color.brand_red)) {
                                hintTargetView.performLongClick()
                            }.apply {
                                dismissOnTap = true
                                setOnDismissListener { HintManager.instance.hintShown(hint.hintType) }
                                show()
                                UsageHelper.trackHint(hint.usageType, FirstLaunchHelper.getSignInMethodData())
                            }
                        }
                    }
                }
            } else if (hintsShown && hintOffset != 1f) {
                hintsShown = false
                AndroidUtil.hideSoftKeyboard(activity)
            }
        }

        // Creator page progress
        val coverOffset = JavaUtil.clamp(globalPositionOffset + 1 - (count - 1), 0f, 1f)
        creatorPresenter?.apply {
            setProgress(coverOffset)
        }
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        updateItemEnabled(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Enables the current page and disables its two neighbours. Positions without an entry, such
     * as -1, return null and are skipped.
     */
    private fun updateItemEnabled(position: Int) {
        views[position]?.isEnabled = true
        views[position - 1]?.isEnabled = false
        views[position + 1]?.isEnabled = false
    }

    /**
     * Reapplies transforms using offsets relative to currentPage: a view at 4 with currentPage 2
     * gets 2f.
     */
    private fun transformAllPages() {
        for (i in 0 until views.size()) {
            val position = views.keyAt(i)
            transformPage(views[position], position - currentPage.toFloat())
        }
    }

    /**
     * position is relative to the current page: 0 is centred and negative is to its left. While a
     * section is open, pages keep their translation.
     */
    override fun transformPage(page: View, position: Float) {
        if (activeFlipView == null) {
            (page.tag as? CreatorCarouselPage)?.apply {
                val gap = when (this.index) {
                    // Index 2 means no favorites, so the creator sits right after cover stories
                    // and moves three gaps per page instead of two.
                    2 -> -3f * position * pageGap
                    else -> -2f * position * pageGap
                }
                page.translationX = gap
            }
            (page.tag as? SectionCarouselPage)?.apply {
                val fwd = position >= 0
                // count - 2 is the position just before the last page.
                val creatorPos = count - 2

                when (this.index) {
                    // The cover-stories page stays at -pageGap from the centre rightwards. To the
                    // left with pageGap 20 and position -0.5, and not at creatorPos, it moves to
                    // -4 * -0.5 * 20 - 20 = 20.
                    1 -> page.translationX = if (fwd) -pageGap.toFloat() else if (index == creatorPos) -3f * position * pageGap - pageGap else -4f * position * pageGap - pageGap
                    2 -> page.translationX = if (fwd) -4f * position * pageGap else if (index == creatorPos) -2f * position * pageGap else -3f * position * pageGap
                    creatorPos -> page.translationX = if (fwd) -3f * position * pageGap else -2f * position * pageGap
                    else -> page.translationX = -3f * position * pageGap
                }
            }
        }
    }

}

/** A page of the home carousel; [index] is its position, kept up to date as favorites move. */
sealed class CarouselPage(var index: Int) {
    class ProfileCarouselPage(index: Int) : CarouselPage(index) {
        override fun toString() = "Profile@$index"
    }

    class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        /**
         * Null until the page is instantiated and again after destroyItem.
         */
        var presenter: SectionViewPresenter? = null
        /**
         * Registered with the activity in instantiateItem and removed in destroyItem.
         */
        var backListener: FlipboardActivity.OnBackPressedListener? = null

        /**
         * Used by the carousel debug log lines.
         */
        override fun toString() = "Section(${section.sectionId})@$index"
    }

    class CreatorCarouselPage(index: Int) : CarouselPage(index) {
        override fun toString() = "Creator@$index"
    }
}
