package flipboard.service

import android.app.Activity
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity

/**
 * Handles the result of a relogin screen for the account found under s; account is the one held
 * before relogin.
 */
internal class ReloginActivityResultListener(private val user: User, private val s: String, private val account: Account?) : FlipboardActivity.ActivityResultListener {

    override fun onActivityResult(resultCode: Int, data: Intent?) {
        FlipboardManager.instance.clearDialogPending()
        if (resultCode == Activity.RESULT_OK) {
            val newAccount = user.findAccount(s)
            FlipboardManager.log.info("relogin succeeded: old=%s, new=%s", account, newAccount)
            // When relogin produced an account with a different id, the account under s is
            // removed; otherwise the found account is re-added, possibly null.
            if (account != null && newAccount != null && account.serviceId != newAccount.serviceId) {
                user.removeAccount(s)
            } else {
                user.addAccount(newAccount)
            }
            // Runs after either branch of a successful relogin, but not when it was cancelled.
            FlipboardActivity.startActivityWithCallback(SectionActivity::class.java, ReloginCallback)
        } else {
            FlipboardManager.log.info("relogin failed: %s", s)
        }
    }
}
