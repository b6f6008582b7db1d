package flipboard.service

import android.os.Bundle
import flipboard.io.NetworkManager
import flipboard.model.CommentaryResult
import flipboard.model.SearchResultItem
import flipboard.model.UserInfo
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.toolbox.Observer
import flipboard.util.Callback
import java.io.IOException
import okhttp3.Request
import retrofit2.HttpException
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
            // retry(2) resubscribes on failure, so a URL is tried three times before the warning
            // is logged.
            Observable.fromCallable {
                // A non-2xx code throws, so it counts as a failure and is retried; use closes the
                // response.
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

    /** Receives the result of a request, or its error message. */
    interface TypedResultObserver<T> {
        fun onResult(result: T)
        fun onError(message: String)
    }

    /**
     * Makes a magazine of [user]'s on the server: the observer hears the server's answer, whose
     * "magazine" is the new magazine, or the error message.
     */
    inner class CreateMagazineRequest(val user: User) {
        fun create(title: String?, visibility: String?, imageUrl: String?, observer: TypedResultObserver<@JvmSuppressWildcards Map<String, Any>>) {
            // Anything but a Boolean true under "success" counts as failure; a missing or
            // non-string message is passed on as empty.
            FlapClient.client.createMagazine(title, null, visibility, imageUrl).subscribeOn(Schedulers.io()).subscribe({ response ->
                if (response["success"] == true) observer.onResult(response) else observer.onError(response["errormessage"] as? String ?: "")
            }, { e -> observer.onError(e.message ?: e.toString()) })
        }
    }

    /** Receives the commentary (comments, likes, shares) of the items asked for, or the error message. */
    interface CommentaryObserver {
        fun onResult(result: CommentaryResult)
        fun onError(msg: String)
    }

    /**
     * A feed update for [user]: [schedule] fetches the items of each added section from the
     * server, one section at a time. The section gets the items and its item event bus FETCH_ENDED, or EXCEPTION on a
     * failure; then its observers hear EXCEPTION (on a failure) and END_UPDATE.
     */
    inner class UpdateRequest(val user: User, val userInitiated: Boolean) {
        @JvmField
        var sections: MutableList<Section> = ArrayList()

        /** Called on the main thread once every section's fetch has ended. */
        @JvmField
        var callback: Callback<Any?>? = null

        /** Adds [section] unless it is already in; a page key and extras are for paging, which this request does not do. */
        fun addSection(section: Section, pageKey: String?, extras: Bundle?): Boolean =
                !sections.contains(section) && sections.add(section)

        /** Updates the sections one after another, each once the one before it has ended, as observers of several of them expect. */
        fun schedule() = fetchFrom(sections.toList(), 0, callback)

        /**
         * Each step waits for END_UPDATE before the next; if a section never sends it, the rest
         * never start and the callback never runs.
         */
        private fun fetchFrom(queue: List<Section>, index: Int, done: Callback<Any?>?) {
            // An empty snapshot from schedule() lands here at once; the callback is posted to the
            // main thread.
            if (index == queue.size) {
                if (done != null) FlipboardManager.instance.runOnMainThread(Runnable { done.call(null) })
                return
            }
            // The observer is added before fetchNew, so an END_UPDATE sent during that call is not
            // missed.
            queue[index].addObserver(object : Observer<Section, Section.Message, Any?> {
                override fun notify(sender: Section, message: Section.Message, data: Any?) {
                    if (message != Section.Message.END_UPDATE) return
                    // Removed first, so later updates of the same section do not restart the
                    // chain.
                    sender.removeObserver(this)
                    fetchFrom(queue, index + 1, done)
                }
            })
            queue[index].fetchNew(userInitiated)
        }
    }

    /** What a search asks the server for: typeahead terms, or the sections of one kind. */
    enum class SearchType(val type: String) {
        AUTOSUGGEST(SearchResultItem.FEED_TYPE_AUTO_SUGGEST),
        SOURCE(SearchResultItem.FEED_TYPE_SOURCE),
        MAGAZINE(SearchResultItem.FEED_TYPE_MAGAZINE),
        TOPIC(SearchResultItem.FEED_TYPE_TOPIC),
        PROFILE(SearchResultItem.FEED_TYPE_PROFILE)
    }

    /** Hears the answer to the search [requestId]: its results by category, or the error message. */
    interface SearchObserver {
        fun onResults(requestId: Long, results: List<SectionSearchResponse>)
        fun onError(requestId: Long, message: String)
    }

    /**
     * A search for [user]: [schedule] asks the server for the [searchType] results of [query]
     * (FlapClient.sectionSearchByType, as the search screen's typeahead does) and tells [observer].
     */
    inner class SearchRequest(val user: User) {
        @JvmField
        var query: String? = null
        @JvmField
        var searchType: SearchType? = null
        @JvmField
        var observer: SearchObserver? = null
        /** The further results of an earlier answer's category; the search endpoint takes no such token, so it is only kept. */
        @JvmField
        var seeMoreToken: String? = null
        @JvmField
        var requestId = 0L

        fun schedule() {
            // Read now, so changing requestId or observer after schedule() does not change who
            // hears this answer or under which id.
            val requestId = requestId
            val observer = observer
            // A null query is sent as empty and a null type as autosuggest; toList collects every
            // category, so the observer hears once, after the last one.
            FlapClient.sectionSearchByType(query.orEmpty(), (searchType ?: SearchType.AUTOSUGGEST).type).toList().subscribe(
                    { results -> observer?.onResults(requestId, results) },
                    { e -> observer?.onError(requestId, e.message ?: e.toString()) })
        }
    }

    /** The server is down for maintenance. */
    class ServiceDownForMaintenanceException(message: String?) : Exception(message)

    /**
     * Receives the server's answer to a login or account request: success, failure with the
     * server's error code (-1 when no answer came), or maintenance (HTTP 503).
     */
    abstract class AccountRequestObserver : rx.Observer<UserInfo> {
        abstract fun onSuccess(account: UserInfo)

        abstract fun onFailure(errorCode: Int, msg: String)

        open fun onMaintenance() {
            // Unless overridden, maintenance is reported as failure 503.
            onFailure(503, "maintenance")
        }

        override fun onNext(userInfo: UserInfo) {
            // A reply with success false reports the server's errorcode; a missing message becomes
            // empty.
            if (userInfo.success) onSuccess(userInfo) else onFailure(userInfo.errorcode, userInfo.errormessage ?: "")
        }

        override fun onError(e: Throwable) {
            // Only HTTP 503 means maintenance; every other error, other HTTP codes included,
            // reports -1 with the exception's text.
            if (e is HttpException && e.code() == 503) onMaintenance() else onFailure(-1, e.toString())
        }

        override fun onCompleted() {
        }
    }
}
