package flipboard.activities

import android.support.v4.app.Fragment

/**
 * The base of the app's fragments.
 */
open class FlipboardFragment : Fragment() {
    /** The activity the fragment is in; the app's fragments live in its own activities. */
    fun getFlipboardActivity(): FlipboardActivity = activity as FlipboardActivity
}
