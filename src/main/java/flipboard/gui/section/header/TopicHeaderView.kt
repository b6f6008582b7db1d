package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.Section

/**
 * The header of a topic section's cover page: the topic's name.
 */
class TopicHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val titleView = TextView(context).apply { textSize = 28f }

    init {
        orientation = VERTICAL
        addView(titleView)
    }

    fun setItem(section: Section) {
        titleView.text = section.displayTitle
    }
}
