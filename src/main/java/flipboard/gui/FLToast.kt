package flipboard.gui

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/**
 * The app's toast.
 */
open class FLToast(private val context: Context) : Toast(context) {
    /** Shows [text] with the drawable [iconId] before it. */
    @Suppress("DEPRECATION")
    fun show(iconId: Int, text: String) {
        // A custom view in place of the toast's own text; setView is deprecated, hence the
        // suppression.
        view = TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER_VERTICAL
            setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0)
        }
        // Always short, error or success.
        duration = LENGTH_SHORT
        show()
    }

    /** Tells the user that something worked. */
    fun showSuccess(text: String) = show(flipboard.app.R.drawable.status_successful, text)

    /** Tells the user that something failed, with the alert icon. */
    fun showError(text: String) = show(flipboard.app.R.drawable.status_alert, text)

    companion object {
        /** Tells the user that something failed. */
        @JvmStatic
        fun showError(activity: Activity, message: String) {
            // Errors stay up longer (LENGTH_LONG) than messages (LENGTH_SHORT).
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }

        /** Tells the user that something was done. */
        @JvmStatic
        fun showMessage(activity: Activity, message: String) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
