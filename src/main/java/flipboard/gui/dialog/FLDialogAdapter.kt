package flipboard.gui.dialog

/**
 * What a dialog of the app reports back to the screen that showed it.
 */
open class FLDialogAdapter
