package flipboard.gui

import android.content.Context
import android.widget.Toast
import flipboard.activities.FlipboardActivity

/**
 * The app's toast.
 */
open class FLToast(context: Context) : Toast(context) {
    companion object {
        /** Tells the user, briefly, that something failed. */
        @JvmStatic
        fun showError(activity: FlipboardActivity, message: String) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
