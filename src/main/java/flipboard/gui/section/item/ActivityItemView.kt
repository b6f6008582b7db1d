package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an activity around the item it refers to: for now the plain item view, which shows the item's title.
 */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    /** The child shows the item this one refers to. */
    override fun childItem(item: flipboard.model.FeedItem): flipboard.model.FeedItem = item.refersTo ?: item
}
