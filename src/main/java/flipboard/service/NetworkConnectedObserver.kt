package flipboard.service

import flipboard.toolbox.Observer

/**
 * Logs network state changes and refreshes the user and watched files once the network is connected.
 */
object NetworkConnectedObserver : Observer<Any?, Boolean?, Boolean?> {
    override fun notify(sender: Any?, connected: Boolean?, wifi: Boolean?) {
        FlipboardManager.log.info("network connected=%s, wifi=%s", connected, wifi)
        // Throws if the notifier sends a null connected flag. Null wifi is only logged.
        if (connected!!) {
            FlipboardManager.instance.user.onNetworkConnected()
            FlipboardManager.instance.refreshWatchedFiles()
        }
    }
}
