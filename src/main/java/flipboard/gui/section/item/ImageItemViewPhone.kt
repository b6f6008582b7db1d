package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an image or video on a phone: the post view's image with the item's title as its
 * caption (and its attribution), full bleed when set.
 */
open class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemPhone(context, attrs) {
    /** Whether the page's background is dark; the text colour follows it. */
    fun setInverted(inverted: Boolean) {
        setTextInverted(inverted)
    }

    /** The image fills the whole view, the caption over it. */
    fun setIsFullBleed(fullBleed: Boolean) {
        // Both flags are set together because the post view goes full bleed only when both are set
        // and the image is shown.
        setCanFullBleed(fullBleed)
        setMustFullBleed(fullBleed)
    }

    /**
     * The area's size doesn't change the answer; only whether the item has an image does.
     */
    companion object {
        /** An image item goes edge to edge when it has an image. */
        @JvmStatic
        fun canFullBleed(item: flipboard.model.FeedItem, areaWidth: Float, areaHeight: Float): Boolean = item.availableImage != null
    }
}
