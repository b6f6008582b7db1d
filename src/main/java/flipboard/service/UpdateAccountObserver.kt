/*
 * Handles the result of an account request. On success it updates the current user's services,
 * read-later services and magazines. It then tells the wrapped observer SUCCEEDED, and after that
 * notifies section observers with FLIPBOARD_ACCOUNT_UPDATED and the user. On failure it reports
 * FAILED_WITH_MESSAGE or FAILED to the observer, with a message.
 */
package flipboard.service

import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.util.Log

class UpdateAccountObserver(private val observer: Observer<Any, Any, Any?>) : Flap.AccountRequestObserver() {

    override fun onSuccess(userInfo: UserInfo) {
        FlipboardManager.instance.user.updateServices(userInfo.myServices, userInfo.myReadLaterServices)
        FlipboardManager.instance.user.updateMagazines(userInfo.magazines)
        observer.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null)
        FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_UPDATED, FlipboardManager.instance.user)
    }

    override fun onFailure(errorCode: Int, msg: String) {
        Log.mainLog.warn("failure [%s]: %s", errorCode, msg)
        var code = errorCode
        var message = msg
        // When no connection is allowed, the server message is replaced by the localized network
        // message and the code is forced to 0. For example, error 500 while offline becomes
        // FAILED_WITH_MESSAGE.
        if (!NetworkManager.isConnectionAllowed) {
            message = FlipboardManager.instance.app.resources.getString(R.string.network_not_available)
            code = 0
        }

        if (code == 0) {
            observer.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, message)
        } else {
            observer.notify(FlipboardManager.instance, FlipboardManager.UpdateAccountMessage.FAILED, message)
        }
    }

}
