package flipboard.service

import android.app.Activity
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity

/**
 * Handles the result of a relogin screen for the account of serviceName; account is the one held
 * before relogin.
 */
internal class ReloginActivityResultListener(private val user: User, private val serviceName: String, private val account: Account?) : FlipboardActivity.ActivityResultListener {

    override fun onActivityResult(resultCode: Int, data: Intent?) {
        FlipboardManager.instance.clearDialogPending()
        if (resultCode == Activity.RESULT_OK) {
            val newAccount = user.findAccount(serviceName)
            FlipboardManager.log.info("relogin succeeded: old=%s, new=%s", account, newAccount)
            // When relogin produced an account with a different id, the account of serviceName is
            // removed; otherwise the found account is re-added, possibly null.
            if (account != null && newAccount != null && account.serviceId != newAccount.serviceId) {
                user.removeAccount(serviceName)
            } else {
                user.addAccount(newAccount)
            }
            // Runs after either branch of a successful relogin, but not when it was cancelled.
            FlipboardActivity.startActivityWithCallback(SectionActivity::class.java, ReloginCallback)
        } else {
            FlipboardManager.log.info("relogin failed: %s", serviceName)
        }
    }
}
