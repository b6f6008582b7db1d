package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * The view of a post on a tablet: the phone's post view (image, title, excerpt and attribution),
 * full bleed when set.
 */
class PostItemTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PostItemPhone(context, attrs) {
    fun setIsFullBleed(fullBleed: Boolean) {
        // Both flags are set together, as full bleed needs both.
        setCanFullBleed(fullBleed)
        setMustFullBleed(fullBleed)
    }
}
