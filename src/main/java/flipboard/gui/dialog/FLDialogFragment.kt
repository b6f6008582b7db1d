package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * The base of the app's dialogs.
 */
open class FLDialogFragment : DialogFragment()
