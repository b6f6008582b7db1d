package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a pagebox grid: for now the plain item view, which shows the item's title.
 */
class PageboxGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {}
