package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an audio item: for now the plain item view, which shows the item's title.
 */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    /** Whether the view shows its flipping (full page) controls; the plain view has none. */
    fun setFlippingUI(flippingUI: Boolean) {
    }
}
