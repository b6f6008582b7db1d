package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Load

/**
 * An item shown full-page with its text over a backdrop: one page ([setIndex]) of a multi-page
 * item over the storyboard's panning image, an image item with overlays over its image, or a
 * video's overlay over the playing video. Its top [setHeights] leaves the header free.
 */
class OverlayItemView(context: Context) : FrameLayout(context), SectionViewHolder {
    private var item: FeedItem? = null
    private var index = 0
    private val imageView = FLMediaView(context)
    private val textView = FLTextView(context).apply {
        setTextColor(Color.WHITE)
        // The shadow keeps the white text readable over a light image.
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the image, so the text draws over it, pinned to the bottom.
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** The header's height at the top, and the height of the content below it. */
    fun setHeights(headerHeight: Int, contentHeight: Int) {
        // The top padding keeps the image and text below the header.
        setPadding(0, headerHeight, 0, 0)
        // The image takes only the content's height, not the whole view.
        imageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, contentHeight)
    }

    /** Which page of the item this view shows: the first shows its title, the others its text. */
    fun setIndex(index: Int) {
        // Must be set before bindItem; the text is chosen when the item is bound.
        this.index = index
    }

    override fun getItem() = item

    override fun getView(): View = this

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        tag = item
        // A multi-page item's image is the storyboard's backdrop, and a video plays under the
        // overlay, so only a single-page image item shows its image here.
        val showsImage = item.isImage && !item.isMultiPage
        imageView.visibility = if (showsImage) View.VISIBLE else View.GONE
        if (showsImage) Load.with(context).load(item.image).into(imageView)
        // The fallback applies only to later pages; the first page shows the title even when it is
        // null.
        textView.text = if (index == 0) item.title else item.text ?: item.excerptText
    }
}
