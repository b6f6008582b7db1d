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

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        if (titleResource != 0) builder.setTitle(titleResource)
        if (messageResource != 0) builder.setMessage(messageResource)
        return builder.create()
    }
}
