package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a post on a phone: for now the plain item view, which shows the item's title.
 */
class PostItemPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    fun setCanFullBleed(canFullBleed: Boolean) {
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
    }

    fun setIsGalleryPost(galleryPost: Boolean) {
    }
}
