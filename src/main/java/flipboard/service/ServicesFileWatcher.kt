/*
 * Passes each update of the watched services file to ServicesManager, which reloads it.
 */
package flipboard.service

import rx.functions.Action1

internal object ServicesFileWatcher : Action1<RemoteWatchedFile> {
    override fun call(file: RemoteWatchedFile) {
        ServicesManager.onServicesFileChanged(file)
    }

}
