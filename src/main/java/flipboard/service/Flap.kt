package flipboard.service

import flipboard.io.NetworkManager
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
}
