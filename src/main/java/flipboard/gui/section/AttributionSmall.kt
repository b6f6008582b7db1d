package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The one-line attribution under a small item card: who the item is from.
 */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    fun setItem(section: Section, item: FeedItem) {
        text = ItemDisplayUtil.getAttributionText(context, section, item, currentTextColor)
    }
}
