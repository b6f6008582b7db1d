package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * What a dialog of the app reports back to the screen that showed it.
 */
open class FLDialogAdapter {
    /** The positive button was tapped. */
    open fun onPositiveClicked(dialog: DialogFragment) {
    }

    /**
     * All callbacks are empty by default, so a subclass overrides only what it needs.
     */
    open fun onNegativeButtonClicked(dialog: DialogFragment) {}

    /** The dialog was closed by back or a tap outside it. */
    open fun cancelled(dialog: DialogFragment) {}
}
