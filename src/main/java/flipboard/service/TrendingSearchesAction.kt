package flipboard.service

import flipboard.app.FlipboardApplication
import rx.functions.Action0
import java.io.File

/**
 * Watches the trending searches file, loads the api clients and deletes the cookies file.
 */
object TrendingSearchesAction : Action0 {
    override fun call() {
        // The remote file is watched before the api clients load, so its observer is registered
        // first.
        FlipboardManager.instance.watchRemoteFile("trendingSearches.json", TrendingSearchesObserver())

        FlipboardManager.instance.loadApiClients(null)

        // Remove the cookies file.
        try {
            // Only the file deletion is guarded. A failure here is printed and the rest of the
            // action has already run.
            File(FlipboardApplication.instance.applicationContext.filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
