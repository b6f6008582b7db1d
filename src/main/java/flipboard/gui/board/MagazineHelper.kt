package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** Tells the user that a change to a magazine did not go through. */
fun showErrorToast(activity: FlipboardActivity) {
    // The same generic message shows whatever failed.
    activity.statusToast().show(R.drawable.status_alert, activity.getString(R.string.flip_generic_error))
}
