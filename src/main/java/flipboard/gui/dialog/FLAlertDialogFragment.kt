/*
 * Stores resource ids and text for a title, a message and two buttons, and builds a framework
 * AlertDialog from them when the dialog is created. Button taps and cancellation are reported to
 * listener.
 */
package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

/**
 * A dialog with a title and a message.
 */
open class FLAlertDialogFragment : FLDialogFragment() {
    private var titleResource = 0
    private var messageResource = 0
    private var positiveButtonResource = 0
    private var negativeButtonResource = 0

    fun setPositiveButton(id: Int) {
        positiveButtonResource = id
    }

    fun setNegativeButton(id: Int) {
        negativeButtonResource = id
    }

    fun setTitleResource(id: Int) {
        titleResource = id
    }

    fun setMessageResource(id: Int) {
        messageResource = id
    }

    /** The title as text, shown instead of the title resource. */
    @JvmField
    var title: CharSequence? = null

    /** The message as text, shown instead of the message resource. */
    @JvmField
    var message: CharSequence? = null


    @JvmField
    var listener: FLDialogAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        if (titleResource != 0) builder.setTitle(titleResource)
        // Runs after the resource call, so text set in title replaces a title resource; message
        // works the same way.
        title?.let { builder.setTitle(it) }
        if (messageResource != 0) builder.setMessage(messageResource)
        message?.let { builder.setMessage(it) }
        // A button is added only when its resource is nonzero; with no listener, the tap just
        // closes the dialog.
        if (positiveButtonResource != 0) builder.setPositiveButton(positiveButtonResource) { _, _ -> listener?.onPositiveClicked(this) }
        if (negativeButtonResource != 0) builder.setNegativeButton(negativeButtonResource) { _, _ -> listener?.onNegativeButtonClicked(this) }
        builder.setCancelable(cancelable)
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Reports a cancel, such as a back press, to listener after the framework's own handling;
        // a null listener is skipped.
        listener?.cancelled(this)
    }
}
