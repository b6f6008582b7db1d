package flipboard.app.flipping

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Pages that the user flips between.
 */
class FlipTransitionViews {
    /**
     * How flipped pages look: the background, the cover and the placeholders shown while a page
     * loads.
     */
    class Params {
        /**
         * 0 is a transparent color.
         */
        var backgroundColor = 0
        var coverCrop: String? = null
        var coverPlacement: String? = null
        var coverPlaceholder: Drawable? = null
        var feedPlaceholder: Drawable? = null
        var placeholderTitle: String? = null
        var placeholderSubtitle: String? = null
        var titleTextSize = 0
        var typeface: Typeface? = null
        /**
         * Both flags start false, so a page gets flipping or forced landscape only when they are
         * set.
         */
        var forceLandscape = false
        var shouldFlip = false
    }
}
