package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import flipboard.app.R
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.FLViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.util.FlipboardUtil

/**
 * One page of a section: the views of its group's items, each in its area of the group's template.
 * Once shown, its items count as read.
 */
open class SectionPage(context: Context, val group: Group, val section: Section, val usageTracker: SectionViewUsageTracker?, val navFrom: String)
    : FLViewGroup(context), FLViewIntf {
    private val itemViews = mutableListOf<View>()
    private val holders = mutableListOf<SectionViewHolder>()

    /** The toolbar and the section's header (topic, profile or franchise) above the items; a page with no items has none. */
    val headerView: SectionHeaderView? = if (group.items.isEmpty()) null
            else (LayoutInflater.from(context).inflate(R.layout.section_header, this, false) as SectionHeaderView).also { addView(it) }

    /** What keeps the toolbar's title up to date with the section (set once per page). */
    var titleObserver: Any? = null

    val flipboardManager: FlipboardManager
        get() = FlipboardManager.instance

    /** What the page mostly shows; set from its items' types. */
    var isImagePage = false
    var isVideoPage = false
    var isSectionTilePage = false
    var isAudioPage = false

    /** Items fill their areas edge to edge; otherwise they are inset by [itemMargin]. */
    var isFullBleed = false
        set(value) {
            field = value
            requestLayout()
        }

    /** Items get the wide margin of a single-item page. */
    var isFullMargin = false
        set(value) {
            field = value
            requestLayout()
        }

    /** The page is the section's cover (the first page of a topic or profile). */
    var isCoverPage = false
    var isProfileCover = false
    var showTopicHeader = false
    var showProfileHeader = false

    /** Whether the section's header (toolbar) is shown above the items. */
    var showsHeader = group.showsHeader
    var forceLightHeader = false
    var useHeaderBackground = true
    var titleHidden = false
    var mastheadDisabled = false
    var mastheadClickListener: View.OnClickListener? = null

    /** Opened from another app, so the page offers a way back into this one. */
    var openedFromThirdParty = false

    /** Whether the page's background is dark. */
    var isInverted = false
        private set

    private val itemMargin: Int
        get() = if (isFullBleed) 0 else ((if (isFullMargin) 16 else 4) * resources.displayMetrics.density).toInt()

    /** A cover page's items fill the page on a dark background. */
    fun applyCoverStyle() {
        isFullBleed = true
        applyInverted(true)
    }

    /** Makes the page's background dark when [inverted], light otherwise; returns [inverted]. */
    fun applyInverted(inverted: Boolean): Boolean {
        isInverted = inverted
        setBackgroundColor(if (inverted) Color.BLACK else Color.WHITE)
        return inverted
    }

    /** Adds the view of the next item of the group. */
    fun addItemView(holder: SectionViewHolder) {
        holders.add(holder)
        itemViews.add(holder.view)
        addView(holder.view)
    }

    /** Binds each item view to its item of the group, once the page's views are all in place. */
    fun finishSetup() {
        holders.forEachIndexed { i, holder -> group.items.getOrNull(i)?.let { holder.bindItem(section, it) } }
        headerView?.bringToFront()
    }

    fun setHeaderBackground(color: Int) {
        headerView?.setBackgroundColor(color)
    }

    /** The height the header takes at the top of the page, above the items. */
    private val headerHeight: Int
        get() = headerView?.takeIf { it.visibility != View.GONE }?.measuredHeight ?: 0

    override fun setVisible(visible: Boolean) {
        if (visible) group.items.forEach { FlipboardManager.instance.markItemRead(section, it) }
        itemViews.forEach { FlipboardUtil.setPageShown(it, visible) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        headerView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        val itemsHeight = height - headerHeight
        itemViews.forEachIndexed { i, view ->
            val area = group.template.areas[i]
            view.measure(MeasureSpec.makeMeasureSpec(maxOf(0, (area.width * width).toInt() - 2 * itemMargin), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxOf(0, (area.height * itemsHeight).toInt() - 2 * itemMargin), MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        headerView?.let { it.layout(0, 0, r - l, it.measuredHeight) }
        val headerHeight = headerHeight
        itemViews.forEachIndexed { i, view ->
            val area = group.template.areas[i]
            val left = (area.x * (r - l)).toInt() + itemMargin
            val top = headerHeight + (area.y * (b - t - headerHeight)).toInt() + itemMargin
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
    }
}
