package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an image or video on a phone: for now the plain item view, which shows the item's title.
 */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    /** Whether the page's background is dark; the title colour follows it. */
    fun setInverted(inverted: Boolean) {
        setTitleColor(inverted)
    }

    /** The image may fill the whole page; the plain view has no image to fill it with. */
    fun setIsFullBleed(fullBleed: Boolean) {
    }

    companion object {
        /** An image item goes edge to edge when it has an image. */
        @JvmStatic
        fun canFullBleed(item: flipboard.model.FeedItem, areaWidth: Float, areaHeight: Float): Boolean = item.availableImage != null
    }
}
