package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a status update: for now the plain item view, which shows the item's title.
 */
class StatusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {}
