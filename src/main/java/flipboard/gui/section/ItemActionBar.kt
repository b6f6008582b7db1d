package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row of actions under an item card: the item's attribution and its flip action (action 0).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val attributionView = AttributionPublisher(context)
    private val flipView = FLTextView(context)

    init {
        orientation = HORIZONTAL
        addView(attributionView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        flipView.id = R.id.item_action_bar_flip
        flipView.setText(R.string.item_action_bar_flip)
        addView(flipView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setItem(section: Section, item: FeedItem) {
        attributionView.setSectionItem(section, item)
    }

    fun setInverted(inverted: Boolean) {
        attributionView.setInverted(inverted)
        flipView.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    /** The view of the action [actionType]: 0 is the flip action; there are no others. */
    fun getActionView(actionType: Int): View? = if (actionType == 0) flipView else null
}
