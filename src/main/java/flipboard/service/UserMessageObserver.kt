package flipboard.service

import flipboard.toolbox.Observer

/**
 * Forwards user changes to section observers, passing the account in o2 for account messages.
 */
internal object UserMessageObserver : Observer<Any?, Any?, Any?> {
    override fun notify(o: Any?, o1: Any?, o2: Any?) {
        // Messages other than these three, including null, are ignored.
        when (o1 as User.Message?) {
            User.Message.SECTIONS_CHANGED -> FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.SECTIONS_CHANGED, null)
            User.Message.ACCOUNT_ADDED -> {
                FlipboardManager.log.debug("ACCOUNT_ADDED received in FlipboardManager %s", o2)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.ADD_ACCOUNT, o2)
            }
            User.Message.ACCOUNT_REMOVED -> {
                FlipboardManager.log.debug("ACCOUNT_REMOVED received in FlipboardManager %s", o2)
                FlipboardManager.instance.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.REMOVE_ACCOUNT, o2)
            }
            else -> {}
        }
    }
}
