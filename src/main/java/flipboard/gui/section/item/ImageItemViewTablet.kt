package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of an image or video on a tablet: the phone's image view (the image with its caption).
 */
class ImageItemViewTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageItemViewPhone(context, attrs) {}
