package flipboard.service

import android.os.Bundle
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.json.toList
import flipboard.model.FeedItem
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import java.io.IOException
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers

/**
 * The requests the app makes for a user.
 */
open class Flap {

    /**
     * A GET of any URL, such as a third-party tracking URL, tried up to three times.
     */
    inner class HttpRetryRequest(val user: User) {
        @JvmField
        var isTrackingRequest = false

        fun send(url: String) {
            val request = Request.Builder().url(url).build()
            Observable.fromCallable {
                NetworkManager.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                    response.code()
                }
            }.subscribeOn(Schedulers.io()).retry(2).subscribe(
                    { code -> FlipboardManager.log.debug("%s request %s: %d", kind(), url, code) },
                    { e -> FlipboardManager.log.warn("%s request %s failed: %s", kind(), url, e) })
        }

        private fun kind() = if (isTrackingRequest) "tracking" else "http"
    }

    /** Gets the result of a request, or the message of its failure. */
    interface TypedResultObserver<T> {
        fun onResult(obj: T)
        fun onError(message: String)
    }

    /**
     * A feed update for [user]: [schedule] fetches the items of each added section from the
     * server. The section gets the items and its item event bus FETCH_ENDED, or EXCEPTION on a
     * failure; then its observers hear EXCEPTION (on a failure) and END_UPDATE.
     */
    inner class UpdateRequest(val user: User, val userInitiated: Boolean) {
        private val sections = ArrayList<Section>()

        /** Adds [section] unless it is already in; a page key and extras are for paging, which this request does not do. */
        fun addSection(section: Section, pageKey: String?, extras: Bundle?): Boolean =
                !sections.contains(section) && sections.add(section)

        fun schedule() {
            for (section in sections) section.fetchNew(userInitiated)
        }
    }
}
