/*
 * Waits for a user sync after single sign-on. On either sync success or sync failure it reports
 * SUCCEEDED to the wrapped observer and broadcasts FLIPBOARD_ACCOUNT_LOGGED_IN through
 * sectionsProxy. All other user messages are ignored.
 */
package flipboard.service

import flipboard.toolbox.Observer

class SsoLoginObserver(
        private val observer: Observer<Any, FlipboardManager.LoginMessage, String?>)
    : Observer<Any?, User.Message?, Any?> {
    override fun notify(o: Any?, message: User.Message?, arg: Any?) {
        when (message) {
            User.Message.SYNC_FAILED, User.Message.SYNC_SUCCEEDED -> {
                observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.SUCCEEDED, null)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
            }
            else -> {}
        }
    }
}
