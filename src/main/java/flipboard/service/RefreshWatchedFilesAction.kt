/*
 * Refreshes the manager's watched files whenever invoked; the emitted value is ignored.
 */
package flipboard.service

import rx.functions.Action1

/**
 * Refreshes the watched files.
 */
object RefreshWatchedFilesAction : Action1<Any?> {
    override fun call(state: Any?) {
        FlipboardManager.instance.refreshWatchedFiles()
    }
}
