package flipboard.gui

import android.view.View

class InitControllerViewOnClickListener(private val controller: VideoControllerView) : View.OnClickListener {

    /**
     * Showing after the toggle also restarts the auto-hide timer.
     */
    override fun onClick(view: View) {
        // Toggle playback and keep the controls on screen
        with(controller) {
            togglePlayback()
            show()
        }
    }
}
