package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * The base of the app's dialogs.
 */
open class FLDialogFragment : DialogFragment() {
    /** Whether back or a tap outside closes the dialog. */
    @JvmField
    var cancelable = true

    override fun onStart() {
        setCancelable(cancelable)
        super.onStart()
    }
}
