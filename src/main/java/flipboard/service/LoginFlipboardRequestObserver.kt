/*
 * Handles the outcome of a login request. On success it switches to a new User built from the
 * returned account, starts a sync and a user-data refresh, and registers a LoginSuccessObserver
 * that reports to observer once the sync ends. Failures report FAILED to observer, with a message
 * chosen by cause.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.io.UserDataCache
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter

class LoginFlipboardRequestObserver(
        val observer: Observer<Any, FlipboardManager.LoginMessage, String?>)
    : Flap.AccountRequestObserver() {

    override fun onSuccess(account: UserInfo) {
        // user.login complete, initialize the user
        FlipboardManager.instance.switchUser(User(account.userid).apply {
            setServices(account.myServices, account.myReadLaterServices)
            setMagazines(account.magazines)
        })

        // forces user account sync
        FlipboardManager.instance.user.sync()
        UserDataCache.refresh().subscribe(ObserverAdapter())

        // onSuccess sends nothing to observer itself. SUCCEEDED arrives through
        // LoginSuccessObserver when the user's sync reports a result.
        FlipboardManager.instance.user.addSuccessObserver(LoginSuccessObserver(this))
    }

    override fun onMaintenance() {
        observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.FAILED, FlipboardManager.instance.app.resources.getString(R.string.maintenance_error))
    }

    override fun onFailure(errorCode: Int, msg: String) {
        val res = FlipboardManager.instance.app.resources
        // Codes 1102 and 1107 get the invalid-account message. Any other code gets the server
        // error when a connection is allowed, and the no-network message otherwise.
        if (errorCode == 1102 || errorCode == 1107) {
            observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.FAILED, res.getString(R.string.login_failed_invalid_account_message))
        } else if (NetworkManager.isConnectionAllowed) {
            observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.FAILED, res.getString(R.string.server_error))
        } else {
            observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.FAILED, res.getString(R.string.no_network_error))
        }
    }
}
