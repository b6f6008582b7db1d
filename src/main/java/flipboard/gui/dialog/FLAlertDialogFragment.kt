package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

/**
 * A dialog with a title and a message.
 */
open class FLAlertDialogFragment : FLDialogFragment() {
    private var titleResource = 0
    private var messageResource = 0
    private var positiveButtonResource = 0
    private var negativeButtonResource = 0
    var listener: FLDialogAdapter? = null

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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        if (titleResource != 0) builder.setTitle(titleResource)
        if (messageResource != 0) builder.setMessage(messageResource)
        if (positiveButtonResource != 0) builder.setPositiveButton(positiveButtonResource) { _, _ -> listener?.onPositiveButtonClicked(this) }
        if (negativeButtonResource != 0) builder.setNegativeButton(negativeButtonResource) { _, _ -> listener?.onNegativeButtonClicked(this) }
        return builder.create()
    }
}
