package flipboard.flip

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * A page of a [FlipView] in its frame: the [pageView] that the adapter made.
 */
class PageWrapper(context: Context, val pageView: View) : FrameLayout(context) {
    /**
     * The page is the wrapper's only child, added once when the wrapper is made.
     */
    init {
        addView(pageView)
    }
}
