package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view of a pagebox list: for now the plain item view, which shows the item's title.
 */
class PageboxList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    /** The title of the list, which opens the section's masthead action. */
    val titleView: View
        get() = findChildViewById(flipboard.app.R.id.row_item_section_link_text)!!
}
