package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an album of images: for now the plain item view, which shows the item's title.
 */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {}
