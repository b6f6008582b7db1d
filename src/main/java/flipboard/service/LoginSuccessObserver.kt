/*
 * Waits for the user sync that follows login. On either sync success or sync failure it tells the
 * login observer SUCCEEDED and broadcasts FLIPBOARD_ACCOUNT_LOGGED_IN through sectionsProxy. All
 * other user messages are ignored.
 */
package flipboard.service

import flipboard.toolbox.Observer

internal class LoginSuccessObserver(
        private val outer: LoginFlipboardRequestObserver)
    : Observer<Any?, User.Message?, Any?> {
    override fun notify(o: Any?, message: User.Message?, arg: Any?) {
        when (message) {
            User.Message.SYNC_FAILED, User.Message.SYNC_SUCCEEDED -> {
                outer.observer.notify(FlipboardManager.instance, FlipboardManager.LoginMessage.SUCCEEDED, null)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
            }
            else -> {}
        }
    }
}
