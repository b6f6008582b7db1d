/*
 * Builds a horizontal video control bar with a play/pause button, a seek bar and a remaining-time
 * label, and drives playback through the MediaPlayerController interface. initControllerView must
 * be called once after construction to wire the button and the bar. show fades the bar in, polls
 * progress every 100 ms and schedules hide after defaultTimeout. Dragging the bar stops polling,
 * seeks in proportion to max, then resumes polling on release. Hiding or detaching unsubscribes
 * the polling, so no ticks outlive the view.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import butterknife.bindView
import flipboard.util.Log
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class VideoControllerView(context: Context, val mediaPlayerController: MediaPlayerController) : LinearLayout(context) {

    /**
     * bindView looks these up lazily in the layout that init inflates, so they are only usable
     * after construction.
     */
    val endTime: TextView by bindView(flipboard.app.R.id.end_time)
    val seekBar: SeekBar by bindView(flipboard.app.R.id.mediacontroller_progress)
    val playButton: ImageButton by bindView(flipboard.app.R.id.mediacontroller_play_pause)

    private var progressSubscription: Subscription? = null

    val defaultTimeout = 3000L
    private val hideRunnable = Runnable { hide() }

    val seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onStartTrackingTouch(bar: SeekBar) {
            // Polling is paused during a drag so updateProgress does not move the thumb under the
            // finger.
            stopProgressUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags seek; the progress set by updateProgress also reaches here and must
            // not trigger a seek.
            if (fromUser) {
                val duration = mediaPlayerController.duration
                // Long math keeps the product from overflowing Int: duration 200000, progress 250,
                // max 1000 gives 50000.
                val seekTo = duration.toLong() * progress / seekBar.max
                mediaPlayerController.seekTo(seekTo.toInt())
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            updateProgress()
            updatePlayButton()
            startProgressUpdates()
        }
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(flipboard.app.R.layout.video_controller, this)
        orientation = LinearLayout.HORIZONTAL
        visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        // Unsubscribe from any active subscriptions on detaching view.
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }

    fun show() {
        updatePlayButton()
        startProgressUpdates()
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                visibility = View.VISIBLE
            }
        })

        // Restarts the hide countdown, so every show, including a button click, gives the bar
        // another defaultTimeout.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    /**
     * Wires the controls: the play button toggles playback, and dragging the bar seeks.
     */
    fun initControllerView() {
        // The listener toggles playback and then calls show, keeping the bar up after a click.
        playButton.setOnClickListener(InitControllerViewOnClickListener(this))
        // Progress is kept in thousandths of the duration, and every conversion divides by max.
        seekBar.max = 1000
        seekBar.setOnSeekBarChangeListener(seekListener)
    }

    /**
     * At the end of playback the controls stay up, showing the play button, so the video can be
     * played again.
     */
    fun onPlaybackCompleted() {
        show()
        // Cancels the timer that show just posted, so the controls stay up.
        removeCallbacks(hideRunnable)
    }

    fun isShowing(): Boolean {
        return visibility == View.VISIBLE
    }

    fun hide() {
        if (isShowing()) {
            try {
                stopProgressUpdates()

                animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        visibility = View.INVISIBLE
                    }
                })
            } catch (e: IllegalArgumentException) {
                // A failure in starting the fade-out is logged and not thrown.
                Log.getLog(Log.defaultEnabled, "video").warn("already removed")
            }

        }
    }

    fun updatePlayButton() {
        val drawable = if (mediaPlayerController.isPlaying) {
            flipboard.app.R.drawable.icon_pause
        } else {
            flipboard.app.R.drawable.play_icon
        }
        playButton.setImageResource(drawable)
    }

    val animationTime = 300L

    private fun startProgressUpdates() {
        // Refresh the progress every 100 ms on the main thread, replacing any earlier polling.
        stopProgressUpdates()
        // interval ticks off the main thread; observeOn moves updates there because they touch
        // views, and ticks are dropped while the main thread lags.
        progressSubscription = Observable.interval(100, TimeUnit.MILLISECONDS)
        .onBackpressureDrop()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Action1<Long> { updateProgress() })
    }

    private fun stopProgressUpdates() {
        progressSubscription?.unsubscribe()
        progressSubscription = null
    }

    fun togglePlayback() {
        with(mediaPlayerController) {
            if (isPlaying) {
                // Polling stops before pausing and starts before starting, and the icon is then
                // redrawn from the new playing state.
                stopProgressUpdates()
                pause()
            } else {
                startProgressUpdates()
                start()
            }
            updatePlayButton()
        }
    }

    private fun updateProgress() {
        with(mediaPlayerController) {
            // While paused nothing changes, so the bar keeps its last values.
            if (isPlaying) {
                val position = currentPosition
                val duration = duration
                // Updates only while the buffered percentage covers the current position's share
                // of duration; a stream of unknown length (duration 0) is not shown.
                if (duration > 0 && bufferPercentage >= 100L*position/duration) {
                    if (duration > 0) {
                        // Position 30000 of 120000 with max 1000 gives progress 250.
                        seekBar.progress = (position.toLong() * seekBar.max / duration).toInt()
                    }
                    // A buffer of 40 percent gives a secondary progress of 400.
                    seekBar.secondaryProgress = bufferPercentage * seekBar.max / 100
                    val remainingTime = duration - position
                    val timeString = formatTime(remainingTime)
                    // Remaining time is prefixed with a minus sign until it reaches zero.
                    endTime.text = if (remainingTime > 0) "-$timeString" else timeString
                }
            }
        }
    }

    /**
     * Times are in milliseconds and bufferPercentage is 0 to 100, as the progress math expects.
     */
    interface MediaPlayerController {
        val currentPosition: Int
        val duration: Int
        val isPlaying: Boolean
        fun pause()
        fun seekTo(position: Int)
        fun start()
        val bufferPercentage: Int
    }

    companion object {

        @JvmStatic
        fun formatTime(milliseconds: Int): String {
            // 3725000 ms is 3725 s, so 1 hour, 2 minutes and 5 seconds, formatted "1:02:05"; 65000
            // ms gives "01:05".
            val totalSeconds = (milliseconds / 1000).toLong()

            val seconds = totalSeconds % 60
            val minutes = totalSeconds / 60 % 60
            val hours = totalSeconds / 3600

            val stringBuilder = StringBuilder()
            val formatter = Formatter(stringBuilder, Locale.getDefault())

            return if (hours > 0) {
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            } else {
                formatter.format("%02d:%02d", minutes, seconds).toString()
            }
        }
    }
}
