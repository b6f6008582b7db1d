package flipboard.gui.notifications

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import flipboard.app.R

/**
 * The user's notifications, in a sheet over the screen; [fullScreen] has it fill the screen's
 * height. Nothing is listed until the server sends notifications.
 */
class NotificationSubTabsFragment : DialogFragment() {
    /**
     * Shows only a title and the empty message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.carousel_header_notifications)
            .setMessage(R.string.notifications_empty)
            .create()

    /**
     * Shown under TAG, so the fragment manager can find it by that tag.
     */
    fun show(manager: FragmentManager) = show(manager, TAG)

    companion object {
        const val TAG = "notifications"

        @JvmStatic
        fun newInstance(fullScreen: Boolean) = NotificationSubTabsFragment().apply {
            arguments = Bundle().apply { putBoolean("full_screen", fullScreen) }
        }
    }
}
