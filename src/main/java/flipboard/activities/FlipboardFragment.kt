package flipboard.activities

import android.support.v4.app.Fragment

/**
 * The base of the app's fragments.
 */
open class FlipboardFragment : Fragment()
