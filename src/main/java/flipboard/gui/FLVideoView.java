package flipboard.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * The full-screen player's video: tells of a touch, of the share of the video played (in
 * percent) while it plays, and how long it was watched.
 */
public class FLVideoView extends VideoView {

    public interface TouchEventCallback {
        void onTouched();
    }

    public interface DurationCallback {
        /** @param duration the share of the video played so far, in percent */
        void onDurationReached(int duration);
    }

    /**
     * While playing, progress is told and the watched time added up every 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final TouchEventCallback touchEventCallback;
    private final DurationCallback durationCallback;
    private long totalWatchedTime;
    /** When (uptime ms) the watched time was last added up while playing; -1 while not playing. */
    private long lastPlayTime = -1;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Added first, so the total counts up to this tick.
            addWatchedTime();
            int duration = getDuration();
            // A duration of 0 or less is not yet known; skipping it avoids dividing by zero.
            if (duration > 0 && durationCallback != null) {
                // For example, 30000 ms played of 120000 ms gives 30000 * 100 / 120000 = 25.
                durationCallback.onDurationReached(getCurrentPosition() * 100 / duration);
            }
            if (isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            } else {
                // Stopped on its own: time to this tick is counted, and the next start begins a
                // new span.
                lastPlayTime = -1;
            }
        }
    };

    public FLVideoView(Context context, TouchEventCallback touchEventCallback, DurationCallback durationCallback) {
        super(context);
        this.touchEventCallback = touchEventCallback;
        this.durationCallback = durationCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && touchEventCallback != null) {
            touchEventCallback.onTouched();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void start() {
        super.start();
        // A start while already playing keeps the running span, so no time is counted twice.
        if (lastPlayTime < 0) {
            lastPlayTime = SystemClock.uptimeMillis();
        }
        // Only one chain of ticks ever runs.
        removeCallbacks(progressRunnable);
        postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
    }

    @Override
    public void pause() {
        // Added before lastPlayTime is cleared; otherwise the time since the last tick would be
        // lost.
        addWatchedTime();
        lastPlayTime = -1;
        removeCallbacks(progressRunnable);
        super.pause();
    }

    private void addWatchedTime() {
        if (lastPlayTime >= 0) {
            long now = SystemClock.uptimeMillis();
            totalWatchedTime += now - lastPlayTime;
            lastPlayTime = now;
        }
    }

    /** The time (ms) the video played while this view showed it. */
    public long getTotalWatchedTime() {
        // Brings the total up to now when asked during playback.
        addWatchedTime();
        return totalWatchedTime;
    }

    /**
     * Sizes the view to show the whole video at its own shape: across the width of the screen in
     * portrait, or the height in landscape, where the other side follows.
     */
    public void updateVideoSize(int width, int height, int orientation) {
        // An unknown size leaves the view as it is; it would also divide by zero below.
        if (width <= 0 || height <= 0) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params there is nothing to size.
        if (params == null) {
            return;
        }
        // The sides are compared as long, so the products can't overflow. For example, a 1920x1080
        // landscape screen and a 640x480 video: 921600 > 691200, so the height is 1080 and the
        // width 1080 * 640 / 480 = 1440.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || (long) screenWidth * height <= (long) screenHeight * width) {
            params.width = screenWidth;
            params.height = (int) ((long) screenWidth * height / width);
        } else {
            params.height = screenHeight;
            params.width = (int) ((long) screenHeight * width / height);
        }
        setLayoutParams(params);
    }
}
