package flipboard.util

import android.os.SystemClock

/**
 * Times the sessions in which a view is in sight: a session starts when the view is shown (the
 * [callbacks] track impressions) and ends when it is hidden, and then the [callbacks] hear how
 * long it was seen.
 */
class ViewSessionTracker(private val callbacks: Callbacks) {
    interface Callbacks {
        /** A session ended after [duration] ms in sight. */
        fun onVisibleDuration(duration: Long)

        /** A session ended (told after [onVisibleDuration]). */
        fun onSessionEnded() {}

        /** A session started: the view's impressions are tracked. */
        fun trackImpressions() {}
    }

    private var visible = false
    private var visibleSince = 0L

    /** The view came into sight or left it; repeated calls with the same value change nothing. */
    fun setVisible(visible: Boolean) {
        // Only a change of state starts or ends a session, so a hide without a show reports
        // nothing.
        if (visible == this.visible) return
        this.visible = visible
        if (visible) {
            visibleSince = SystemClock.elapsedRealtime()
            callbacks.trackImpressions()
        } else {
            // elapsedRealtime does not jump with the wall clock. For example, shown at 10 000 and
            // hidden at 12 500 gives 2 500 ms.
            callbacks.onVisibleDuration(SystemClock.elapsedRealtime() - visibleSince)
            callbacks.onSessionEnded()
        }
    }
}
