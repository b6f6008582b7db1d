package flipboard.gui

import android.app.Activity
import android.content.Context
import android.widget.Toast

/**
 * The app's toast.
 */
open class FLToast(context: Context) : Toast(context) {
    companion object {
        /** Tells the user that something failed. */
        @JvmStatic
        fun showError(activity: Activity, message: String) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
