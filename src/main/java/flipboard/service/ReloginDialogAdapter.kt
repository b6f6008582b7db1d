/*
 * Handles the buttons of a relogin dialog for one service. Cancelling or pressing negative calls
 * FlipboardManager.clearDialogPending after the base handling. Pressing positive does not call it.
 * Instead it opens ServiceLoginActivity for the service with request code 200 and a
 * ReloginActivityResultListener.
 */
package flipboard.service

import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.FLDialogAdapter

class ReloginDialogAdapter(private val serviceName: String, private val activity: FlipboardActivity) : FLDialogAdapter() {

    override fun cancelled(dialog: DialogFragment) {
        super.cancelled(dialog)
        FlipboardManager.clearDialogPending()
    }

    override fun onNegativeButtonClicked(dialog: DialogFragment) {
        super.onNegativeButtonClicked(dialog)
        FlipboardManager.clearDialogPending()
    }

    override fun onPositiveClicked(dialog: DialogFragment) {
        super.onPositiveClicked(dialog)
        val user = FlipboardManager.instance.user

        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", serviceName)
        intent.putExtra("viewSectionAfterSuccess", true)
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
        val account = user.getAccount(serviceName)
        // The account is looked up before the login screen opens, so the listener gets the user's
        // account for this service as it was before relogin.
        activity.startActivityForResult(intent, 200, ReloginActivityResultListener(user, serviceName, account))
    }
}
