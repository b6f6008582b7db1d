package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an image or video on a tablet: for now the plain item view, which shows the item's title.
 */
class ImageItemViewTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {}
