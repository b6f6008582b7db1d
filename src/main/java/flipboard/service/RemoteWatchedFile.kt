package flipboard.service

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * A file the server serves by name (or any file by its URL), kept in the app's files directory and
 * fetched again on [refresh] with the ETag and Last-Modified of the kept copy, so that an unchanged
 * file costs a 304. Observers hear of each copy that is loaded.
 */
class RemoteWatchedFile(val name: String) {
    interface Observer {
        /** [modified] is false for the kept copy, true for a new copy from the server. */
        fun onFileLoaded(name: String, data: ByteArray, modified: Boolean)

        fun onError(msg: String)

        fun onMaintenanceError(msg: String)
    }

    /**
     * Serialized, so emissions from fetches on io threads and from other callers never overlap.
     */
    private val updates = PublishSubject.create<RemoteWatchedFile>().toSerialized()
    private val observers = CopyOnWriteArrayList<Observer>()
    /**
     * Held around adding an observer and around saving a new copy. An observer added during a save
     * gets the new copy once: either the old copy then the new one, or just the new one.
     */
    private val lock = Any()

    private val validators
        get() = FlipboardManager.instance.appContext.getSharedPreferences("remote_watched_files", Context.MODE_PRIVATE)

    /** A name that is a URL is kept under a name made of its letters, digits, dots and dashes. */
    fun localFile(): File = File(FlipboardManager.instance.appContext.filesDir, name.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /** The local copy, empty before the first fetch. */
    fun readBytes(): ByteArray = localFile().let { if (it.exists()) it.readBytes() else ByteArray(0) }

    /** Emits this file at once when a copy is kept, then each time a new copy has been saved. */
    fun observe(): Observable<RemoteWatchedFile> = Observable.defer { if (localFile().exists()) updates.startWith(this) else updates }

    /** Emits this file each time a fetch has brought it up to date: a new copy saved, or the kept one found current. */
    fun observeUpdates(): Observable<RemoteWatchedFile> = updates.asObservable()

    /** Adds [observer] and, when a copy is kept, hands it that copy at once. */
    fun addObserver(observer: Observer) {
        synchronized(lock) {
            observers.add(observer)
            val file = localFile()
            if (file.exists()) {
                observer.onFileLoaded(name, file.readBytes(), false)
            }
        }
    }

    fun removeObserver(observer: Observer) {
        // Needs no lock. A notification pass already under way may still reach the removed
        // observer once, since it walks a snapshot.
        observers.remove(observer)
    }

    /** The server's static files are under /v1/static/ of the server_baseurl. */
    private fun url(): String = if (name.contains("://")) name else {
        val base = FlipboardManager.instance.settingsPreferences.getString("server_baseurl", "https://api.example")
        (HttpUrl.parse(base) ?: HttpUrl.parse("https://api.example")!!).resolve("/v1/static/$name").toString()
    }

    fun refresh() = fetch(false)

    private val fetching = AtomicBoolean(false)
    private val askedAgain = AtomicBoolean(false)

    /**
     * A fetch in flight brings the file up to date; unless [force]d, another is not started beside it.
     * When that fetch fails, one asked for meanwhile runs after it.
     */
    private fun fetch(force: Boolean) {
        // A forced fetch starts even while another is in flight. Each one clears [fetching] when
        // it ends.
        if (!fetching.compareAndSet(false, true) && !force) {
            askedAgain.set(true)
            return
        }
        // Read here, before the request runs, so the validators match the copy kept at the time of
        // asking.
        val etag = validators.getString("$name.etag", null)
        val lastModified = validators.getString("$name.lastModified", null)
        // Deferred, so the request is built off the caller's thread.
        Observable.defer { FlapClient.fetchRemoteFile(url(), etag, lastModified) }
                .subscribeOn(Schedulers.io())
                .doAfterTerminate { fetching.set(false); if (askedAgain.getAndSet(false)) fetch(false) }
                .subscribe({ response -> askedAgain.set(false); response.use { onResponse(it) } }, { e ->
                    FlipboardManager.log.warn("fetching %s failed: %s", name, e)
                    // Errors reach the observers only. [updates] emits nothing, so subscribers of
                    // observe() do not hear of the failure.
                    observers.forEach { it.onError(e.toString()) }
                })
    }

    private fun onResponse(response: Response) {
        val body = response.body()
        when {
            // The kept copy is current. [updates] emits, but observers are not handed the bytes
            // again.
            response.code() == 304 -> {
                FlipboardManager.log.debug("%s not modified", name)
                updates.onNext(this)
            }
            response.isSuccessful && body != null -> {
                val bytes = body.bytes()
                synchronized(lock) {
                    val file = localFile()
                    // Copies made from the old file (named after it, such as "config.json_processed")
                    // are stale now.
                    file.parentFile?.listFiles { f -> f.name.startsWith(file.name) && f.name != file.name }?.forEach { it.delete() }
                    file.writeBytes(bytes)
                    // Saved after the file is written. A missing header is stored as null, which
                    // removes the key, so the next request does not send a stale validator.
                    validators.edit()
                            .putString("$name.etag", response.header("ETag"))
                            .putString("$name.lastModified", response.header("Last-Modified"))
                            .commit()
                    // Called under [lock] on the fetch's io thread.
                    observers.forEach { it.onFileLoaded(name, bytes, true) }
                }
                updates.onNext(this)
            }
            // Reached only when the response is neither a 304 nor a success with a body.
            response.code() == 503 -> observers.forEach { it.onMaintenanceError("$name: down for maintenance") }
            else -> {
                FlipboardManager.log.warn("fetching %s: HTTP %d", name, response.code())
                observers.forEach { it.onError("HTTP " + response.code()) }
            }
        }
    }

    /** Forgets the kept copy's ETag and Last-Modified and fetches the file whole again. */
    fun invalidate() {
        validators.edit().remove("$name.etag").remove("$name.lastModified").commit()
        // Forced, so it starts even while a fetch is in flight. With no validators sent, the
        // server answers with the whole file.
        fetch(true)
    }
}
