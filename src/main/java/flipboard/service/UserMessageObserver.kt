/*
 * Translates User messages into FlipboardManager section messages and logs account additions and
 * removals at debug level.
 */
package flipboard.service

import flipboard.toolbox.Observer

/**
 * Forwards user changes to section observers, passing the account on for account messages.
 */
internal object UserMessageObserver : Observer<Any?, Any?, Any?> {
    override fun notify(sender: Any?, message: Any?, account: Any?) {
        // The message must be a User.Message or null, because any other type makes the cast throw.
        // Null and other User messages reach the empty else branch and are ignored.
        when (message as User.Message?) {
            User.Message.SECTIONS_CHANGED -> FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.SECTIONS_CHANGED, null)
            User.Message.ACCOUNT_ADDED -> {
                FlipboardManager.log.debug("ACCOUNT_ADDED received in FlipboardManager %s", account)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.ADD_ACCOUNT, account)
            }
            User.Message.ACCOUNT_REMOVED -> {
                FlipboardManager.log.debug("ACCOUNT_REMOVED received in FlipboardManager %s", account)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT, account)
            }
            else -> {}
        }
    }
}
