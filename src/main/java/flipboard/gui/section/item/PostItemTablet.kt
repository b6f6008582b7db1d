package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a post on a tablet: for now the plain item view, which shows the item's title.
 */
class PostItemTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    fun setIsFullBleed(fullBleed: Boolean) {
    }
}
