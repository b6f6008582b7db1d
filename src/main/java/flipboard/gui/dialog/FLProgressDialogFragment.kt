package flipboard.gui.dialog

/**
 * A dialog shown while the app waits for something.
 */
open class FLProgressDialogFragment : FLDialogFragment()
