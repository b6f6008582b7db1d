package flipboard.gui.dialog

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * The base of the app's dialogs.
 */
open class FLDialogFragment : DialogFragment() {
    /** Whether back or a tap outside closes the dialog. */
    @JvmField
    var cancelable = true

    /** Shows the dialog over [activity]'s screen under [tag]. */
    fun show(activity: FlipboardActivity, tag: String) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onStart() {
        // Applied before super.onStart shows the dialog; a change to cancelable later takes effect
        // only at the next start.
        setCancelable(cancelable)
        super.onStart()
    }
}
