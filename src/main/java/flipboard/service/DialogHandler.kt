/*
 * Keeps at most one progress dialog per handler; show and dismissDialog both hand their work to
 * the main thread, where the dialog field is read and written.
 */
package flipboard.service

import android.app.Dialog
import android.app.ProgressDialog
import flipboard.activities.FlipboardActivity

/**
 * The please-wait dialog of one screen: [setTitle], then [show]; [dismissDialog] closes it.
 */
class DialogHandler(private val activity: FlipboardActivity) {
    private var title = 0
    private var dialog: Dialog? = null

    fun setTitle(id: Int): DialogHandler = apply { title = id }

    fun show() {
        FlipboardManager.instance.runOnMainThread(Runnable {
            // A dialog that is already showing is kept, and a finishing activity gets none, since
            // showing a dialog on it could fail.
            if (dialog == null && !activity.isFinishing) {
                dialog = ProgressDialog(activity).apply {
                    setMessage(activity.getString(title))
                    isIndeterminate = true
                    setCancelable(false)
                    show()
                }
            }
        })
    }

    companion object {
        @JvmStatic
        fun dismissDialog(activity: FlipboardActivity) {
            val handler = activity.dialogHandler
            FlipboardManager.instance.runOnMainThread(Runnable {
                handler.dialog?.dismiss()
                // Clearing the field lets a later show create a new dialog.
                handler.dialog = null
            })
        }
    }
}
