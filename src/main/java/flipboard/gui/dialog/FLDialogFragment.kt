package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * The base of the app's dialogs.
 */
open class FLDialogFragment : DialogFragment() {
    /** Whether back or a tap outside closes the dialog. */
    var cancelable: Boolean
        @JvmName("cancelable") get() = isCancelable
        @JvmName("cancelable") set(value) = setCancelable(value)
}
