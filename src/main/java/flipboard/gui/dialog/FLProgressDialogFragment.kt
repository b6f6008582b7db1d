package flipboard.gui.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

/**
 * A dialog shown while the app waits for something.
 */
open class FLProgressDialogFragment : FLDialogFragment() {
    private var messageResource = 0
    var indeterminate = false

    /** Hears the dialog's cancel (back) as its negative answer. */
    @JvmField
    var listener: FLDialogAdapter? = null

    fun setMessage(id: Int) {
        messageResource = id
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = ProgressDialog(activity).apply {
        // Read when the dialog is created, so set it before showing.
        isIndeterminate = indeterminate
        if (messageResource != 0) setMessage(activity.getString(messageResource))
        // A cancel is reported as onNegativeButtonClicked; cancelled is never called here.
        setOnCancelListener { listener?.onNegativeButtonClicked(this@FLProgressDialogFragment) }
    }
}
