package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Load

/**
 * The view of a post on a phone: the narrow post card's views (item_post_narrow) and binding, with
 * all four shown: the image on top, then the title and excerpt, the attribution at the bottom. Full
 * bleed lays the image across the whole view under the text; a gallery post shows its images in a
 * grid where the image would be.
 */
open class PostItemPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemViewNarrow(context, attrs) {
    /**
     * Full bleed needs this and mustFullBleed both set.
     */
    private var canFullBleed = false
    private var mustFullBleed = false
    private var galleryPost = false
    private var inverted = false
    private val galleryViews = mutableListOf<FLMediaView>()
    private var gap = 0

    /** Full bleed when the area allows it and the image fills it. */
    private val isFullBleed: Boolean
        get() = canFullBleed && mustFullBleed && imageView.visibility != View.GONE

    init {
        // The card's views, taken from a card inflated from its layout, then bound as the card binds them.
        val card = LayoutInflater.from(context).inflate(R.layout.item_post_narrow, null) as ViewGroup
        // A view has one parent, so each child leaves the card before it is added here; index 0
        // each time as removal shifts the rest down.
        while (card.childCount > 0) {
            val child = card.getChildAt(0)
            card.removeViewAt(0)
            addView(child)
        }
        // Called by hand, as no inflation of this view calls it, so the card's setup runs for the
        // moved views.
        onFinishInflate()
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
        applyColors()
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
        applyColors()
    }

    fun setIsGalleryPost(galleryPost: Boolean) {
        this.galleryPost = galleryPost
    }

    /** Whether the background is dark; the text is light on it (and over a full-bleed image). */
    protected fun setTextInverted(inverted: Boolean) {
        this.inverted = inverted
        applyColors()
    }

    /** The text colours, set before the item is bound (the attribution takes its colour when bound). */
    private fun applyColors() {
        // Colours use the flags alone, so they can be set before the image's visibility is known
        // at bind time.
        val color = if (inverted || canFullBleed && mustFullBleed) Color.WHITE else Color.BLACK
        titleView.setTextColor(color)
        excerptView.setTextColor(color)
        attributionView.setTextColor(color)
        // A dark gradient lies over a full-bleed image, under the white text.
        imageView.foreground = if (canFullBleed && mustFullBleed) ItemDisplayUtil.createGradientDrawable(Color.BLACK, 70) else null
    }

    override fun bindItem(section: Section, feedItem: FeedItem) {
        super.bindItem(section, feedItem)
        // A recycled view drops the previous item's gallery first.
        galleryViews.forEach { removeView(it) }
        galleryViews.clear()
        if (galleryPost) {
            // The item's own image comes first, then its children's; items with no image are
            // skipped, and an empty list leaves no grid.
            val images = listOfNotNull(feedItem.availableImage) + (feedItem.items ?: emptyList()).mapNotNull { it.availableImage }
            for (image in images) {
                val view = FLMediaView(context)
                view.scaleType = ImageView.ScaleType.CENTER_CROP
                addView(view)
                galleryViews.add(view)
                Load.with(context).load(image).into(view)
            }
            // The grid replaces the single image, which also turns full bleed off.
            imageView.visibility = View.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Read here and used by onLayout, so layout relies on a measure first.
        gap = resources.getDimensionPixelSize(R.dimen.text_suffix_margin)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The view takes the full size of both specs whatever their mode.
        setMeasuredDimension(width, height)
        // Clamped at 0 so a width under two gaps gives no negative size.
        val textWidth = View.MeasureSpec.makeMeasureSpec(maxOf(0, width - gap * 2), View.MeasureSpec.EXACTLY)

        // The attribution is measured first; the rest is fitted above it.
        FLViewGroup.measureChildView(attributionView, View.MeasureSpec.makeMeasureSpec(width - gap * 2, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        // Height 600, gap 10, attribution 30 leaves 550 for the title; a title of 80 leaves 460
        // for the excerpt; an excerpt of 120 leaves 330 for the image.
        var remaining = height - FLViewGroup.getChildHeight(attributionView) - gap * 2
        FLViewGroup.measureChildView(titleView, textWidth, View.MeasureSpec.makeMeasureSpec(maxOf(0, remaining), View.MeasureSpec.AT_MOST))
        remaining -= FLViewGroup.getChildHeight(titleView) + gap
        FLViewGroup.measureChildView(excerptView, textWidth, View.MeasureSpec.makeMeasureSpec(maxOf(0, remaining), View.MeasureSpec.AT_MOST))
        remaining -= FLViewGroup.getChildHeight(excerptView) + gap

        // A full-bleed image takes the whole view; the text keeps its sizes and lies over it.
        if (isFullBleed) {
            imageView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        } else {
            // The image (or the gallery's grid) takes what the text leaves.
            imageView.measure(textWidth, View.MeasureSpec.makeMeasureSpec(maxOf(0, remaining), View.MeasureSpec.EXACTLY))
            if (galleryViews.isNotEmpty()) {
                // Rounded up: 5 images in 4 columns make 2 rows.
                val rows = (galleryViews.size + GALLERY_COLUMNS - 1) / GALLERY_COLUMNS
                // Square cells, the smaller of column width and row height: width 400, gap 10,
                // remaining 150, 2 rows gives min(95, 75) = 75.
                val cell = maxOf(0, minOf((width - gap * 2) / GALLERY_COLUMNS, remaining / rows))
                val cellSpec = View.MeasureSpec.makeMeasureSpec(cell, View.MeasureSpec.EXACTLY)
                galleryViews.forEach { it.measure(cellSpec, cellSpec) }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // The attribution always sits a gap above the bottom.
        FLViewGroup.layoutChildFromBottom(attributionView, height - gap, gap, width - gap, Gravity.LEFT)
        if (isFullBleed) {
            // The image under the whole view, the text over its bottom.
            imageView.layout(0, 0, width, height)
            var textBottom = height - gap - FLViewGroup.getChildHeight(attributionView) - gap
            // The excerpt sits above the attribution and the title above the excerpt, a gap apart.
            textBottom -= FLViewGroup.layoutChildFromBottom(excerptView, textBottom, gap, width - gap, Gravity.LEFT) + gap
            FLViewGroup.layoutChildFromBottom(titleView, textBottom, gap, width - gap, Gravity.LEFT)
        } else {
            var y = gap
            if (imageView.visibility != View.GONE) {
                y += FLViewGroup.layoutChildFromTop(imageView, y, gap, width - gap, Gravity.LEFT) + gap
            }
            if (galleryViews.isNotEmpty()) {
                galleryViews.forEachIndexed { i, view ->
                    val cell = view.measuredWidth
                    // With 4 columns, image 5 lands in column 1 of row 1.
                    val x = gap + (i % GALLERY_COLUMNS) * cell
                    val cellTop = y + (i / GALLERY_COLUMNS) * cell
                    view.layout(x, cellTop, x + cell, cellTop + cell)
                }
                // Rows times the cell's height, then a gap.
                y += (galleryViews.size + GALLERY_COLUMNS - 1) / GALLERY_COLUMNS * galleryViews[0].measuredHeight + gap
            }
            y += FLViewGroup.layoutChildFromTop(titleView, y, gap, width - gap, Gravity.LEFT)
            // A hidden title adds no gap before the excerpt.
            if (titleView.visibility != View.GONE) y += gap
            FLViewGroup.layoutChildFromTop(excerptView, y, gap, width - gap, Gravity.LEFT)
        }
    }

    companion object {
        /** The gallery's images in rows of this many. */
        const val GALLERY_COLUMNS = 4
    }
}
