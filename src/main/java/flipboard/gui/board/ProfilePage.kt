package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.gui.section.component.MagazineGridPresenter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil

/** What the profile page shows: the user's magazines, or the table of contents (the user's sections). */
enum class ProfileContentPage { MAGAZINES, TOC }

/** A hint the profile page may show once, on the view [anchorViewId] of its [requiredContentPage]. */
enum class Hint(val requiredContentPage: ProfileContentPage, val hintType: String, val anchorViewId: Int, val hintStringResId: Int, val usageType: String) {
    /**
     * The anchor ids are the ids ProfilePage gives its two lists; changing either id leaves its
     * hint without a view.
     */
    TOC_TILE_OPTIONS(ProfileContentPage.TOC, "hint_profile_toc_tile_options", R.id.profile_toc_list, R.string.hint_toc_tile_options, "toc_tile_options"),
    MAGAZINE_TILE_OPTIONS(ProfileContentPage.MAGAZINES, "hint_profile_magazine_tile_options", R.id.profile_magazine_list, R.string.hint_magazine_tile_options, "magazine_tile_options")
}

/**
 * The home carousel's first page: the user's magazines and, in turn, the table of contents (the
 * user's sections), one at a time in [viewFlipper].
 */
class ProfilePage(context: Context) : FrameLayout(context) {
    val viewFlipper = ViewFlipper(context)
    private val magazineList = RecyclerView(context).apply { id = R.id.profile_magazine_list }
    /**
     * A plain vertical layout, not a recycled list: refresh rebuilds all its rows.
     */
    private val tocList = list(R.id.profile_toc_list)

    /** The user's magazines, the magazines the user contributes to and the user's boards; a tap opens one. */
    private val magazineGrid = MagazineGridPresenter(magazineList, true, true).apply {
        magazineSelectedListener = object : MagazineGridPresenter.OnMagazineSelectedListener {
            override fun onMagazineSelected(magazine: MagazineGridPresenter.MagazineGridItem) {
                val user = FlipboardManager.instance.user
                // A magazine tile opens the user's section for it, made if missing; a board tile
                // opens the user's section for the board, or a new Section built from it.
                val section = when (magazine) {
                    is MagazineGridPresenter.MagazineTileItem -> magazine.magazine.let { user.getOrCreateSection(it.remoteid, it.feedType, it.title, it.service, it.imageURL) }
                    is MagazineGridPresenter.BoardTileItem -> user.findSection(magazine.board.remoteid) ?: Section(magazine.board)
                    else -> return
                }
                ActivityUtil.openSection(context, section, "profile")
            }
        }
    }

    /** Set while the page's hints have been considered since it last settled. */
    var hintsShown = false

    var contentPage = ProfileContentPage.MAGAZINES
        private set

    init {
        // The child order must match the ProfileContentPage ordinals (magazines 0, TOC 1), because
        // showContentPage uses the ordinal as the flipper index.
        viewFlipper.addView(magazineList)
        viewFlipper.addView(tocList)
        addView(viewFlipper)
        // Filled at construction, so the first page shown is not empty.
        refresh()
    }

    private fun list(id: Int) = LinearLayout(context).apply {
        this.id = id
        orientation = LinearLayout.VERTICAL
    }

    /** Fills the lists from the user's magazines and sections. */
    fun refresh() {
        val user = FlipboardManager.instance.user
        // Boards are the user's sections marked isBoard, passed as their toc sections.
        magazineGrid.updateMagazines(user.magazines, user.contributorMagazines, user.sections.filter { it.isBoard }.map { it.tocSection })
        // Old rows are removed first, or each refresh would append a second copy.
        tocList.removeAllViews()
        user.sections.forEach { section ->
            tocList.addView(TextView(context).apply {
                // Falls back to the section id when a section has no display title.
                text = section.displayTitle ?: section.sectionId
                setOnClickListener { ActivityUtil.openSection(context, section, "profile") }
            })
        }
    }

    fun showContentPage(page: ProfileContentPage) {
        // Refreshes before switching, so the page shown reflects the user's current magazines and
        // sections.
        refresh()
        contentPage = page
        viewFlipper.displayedChild = page.ordinal
    }

    companion object {
        /** The user came to the profile page: by [source] ("toc", "avatar" or "swipe_right"). */
        @JvmStatic
        fun logEnter(source: String) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "profile")
                    .set(UsageEvent.CommonEventData.nav_from, source)
                    .submit()
        }
    }
}
