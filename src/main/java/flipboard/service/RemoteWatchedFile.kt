package flipboard.service

import java.io.File
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * A file the server serves by name, kept in the app's files directory and fetched again on [refresh].
 */
class RemoteWatchedFile(val name: String) {
    private val updates = PublishSubject.create<RemoteWatchedFile>().toSerialized()

    fun localFile(): File = File(FlipboardManager.instance.appContext.filesDir, name)

    /** The local copy, empty before the first fetch. */
    fun readBytes(): ByteArray = localFile().let { if (it.exists()) it.readBytes() else ByteArray(0) }

    /** Emits this file each time a new copy has been saved. */
    fun observeUpdates(): Observable<RemoteWatchedFile> = updates.asObservable()

    fun refresh() {
        // Deferred, so the server client is built off the caller's thread.
        Observable.defer { FlapClient.fetchRemoteFlapFile(name, null, null) }
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        localFile().writeBytes(body.bytes())
                        updates.onNext(this)
                    } else {
                        FlipboardManager.log.warn("fetching %s: HTTP %d", name, response.code())
                    }
                }, { e -> FlipboardManager.log.warn("fetching %s failed: %s", name, e) })
    }

    /** Hears of a watched file's contents (see FlipboardManager.watchRemoteFile). */
    interface Observer {
        fun onFileLoaded(name: String, data: ByteArray, modified: Boolean)
        fun onError(msg: String)
        fun onMaintenanceError(msg: String)
    }
}
