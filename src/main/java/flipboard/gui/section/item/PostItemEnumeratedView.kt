package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a post of a numbered section: for now the plain item view, which shows the item's title.
 */
class PostItemEnumeratedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    private var number = 0

    /** The item's number in the section, shown before its title (counted from 1). */
    fun setNumber(positionInSection: Int) {
        // Position 4 shows "5.".
        number = positionInSection + 1
    }

    /**
     * setNumber must come before bindItem, which reads the number into the title.
     */
    override fun titleText(item: flipboard.model.FeedItem): String = "$number. ${super.titleText(item)}"
}
