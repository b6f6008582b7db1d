package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Clears the cached strings and invalidates the watched files when the locale setting is changed.
 */
class LocaleChangedReceiver internal constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FlipboardManager.log.info("Received locale changed notification in FlipboardManager")
        // Cleared first so later lookups rebuild the strings for the new locale.
        FlipboardManager.instance.dynamicStrings = null
        synchronized(FlipboardManager.watchedFiles) {
            // Iterates over a copy made under the lock, so invalidate may change watchedFiles
            // without a concurrent modification error.
            for ((_, file) in FlipboardManager.watchedFiles.toMap()) {
                file.invalidate()
            }
        }
        // A plain object is posted as a generic change signal; subscribers cannot tell it apart by
        // content.
        FlipboardManager.rxBus.post(Any())
    }
}
