package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/**
 * A dialog with a title and a message.
 */
open class FLAlertDialogFragment : DialogFragment() {
    private var titleResource = 0
    private var messageResource = 0

    fun setTitleResource(id: Int) {
        titleResource = id
    }

    fun setMessageResource(id: Int) {
        messageResource = id
    }

    /** The message as text, shown instead of the message resource. */
    @JvmField
    var message: CharSequence? = null

    private var positiveButtonResource = 0

    /** Adds a button that tells the [listener] and closes the dialog. */
    fun setPositiveButton(id: Int) {
        positiveButtonResource = id
    }

    @JvmField
    var cancelable = true

    @JvmField
    var listener: FLDialogAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        if (titleResource != 0) builder.setTitle(titleResource)
        if (messageResource != 0) builder.setMessage(messageResource)
        message?.let { builder.setMessage(it) }
        if (positiveButtonResource != 0) builder.setPositiveButton(positiveButtonResource) { _, _ -> listener?.onPositiveClicked(this) }
        builder.setCancelable(cancelable)
        return builder.create()
    }
}
