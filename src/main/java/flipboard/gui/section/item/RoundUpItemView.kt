package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.SectionViewUsageTracker

/**
 * The view of a round-up around its child item: for now the plain item view, which shows the item's title.
 */
class RoundUpItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    private var tracker: SectionViewUsageTracker? = null

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        this.tracker = tracker
    }
}
