package flipboard.app.flipping

import rx.functions.Action1

/**
 * Makes the screenshots of views that page flips animate.
 */
object ViewScreenshotCreator {
    /** Called when a screenshot runs out of memory, so the app can free some. */
    @JvmField
    var outOfMemoryHandler: Action1<OutOfMemoryError>? = null
}
