/*
 * Plays one video URL in a TextureView through an Android MediaPlayer, with a tappable volume icon
 * at the bottom start corner. setVideoUrl starts preparing a player at once. The surface listener
 * then either attaches the new surface or, if no player exists, starts one, and destroying the
 * surface releases the player. Player callbacks update the int state field and post Message events
 * on the bus behind getVideoStateObservable, while play and pause act only when isInPlayableState
 * allows. When a DurationCallback is set, play starts a 400 ms interval that reports percent
 * progress, and each completion reports 100.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.rx.RxBusOld;

import io.sweers.barber.Barber;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class FLFlippableVideoView extends FrameLayout implements FLViewIntf {

    /**
     * Receives progress as a whole percent, from the interval set up in play and as 100 on each
     * completion.
     */
    public interface DurationCallback {
        void onProgress(int progressPercent);
    }

    public static class VideoStateEvent extends RxBusOld.Event<Message> {
        public VideoStateEvent(Message message) {
            super(message);
        }
    }

    public enum Message {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered
    }

    // playback states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_RELEASED = 5;
    private static final int STATE_COMPLETE = 6;

    RxBusOld<VideoStateEvent, Message> eventBus = new RxBusOld<>();

    public DurationCallback durationCallback;
    boolean visible;
    /**
     * Holds one of the STATE_ constants. isInPlayableState reads it together with the player
     * reference.
     */
    int state;
    boolean cropToFit = false;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;

    private TextureView textureView;
    Surface surface = null;
    private String videoUrl;
    private boolean shouldTransform = true;
    private int videoWidth;
    private int videoHeight;
    private Matrix transform = new Matrix();
    MediaPlayer mediaPlayer = null;
    private FLChameleonImageView volumeIcon;
    /**
     * Zero until the first player is created. That player's session id is then kept and given to
     * every later player, so each replacement shares one audio session.
     */
    private int audioSessionId = 0;
    /**
     * Counts the restarts made by the completion listener while the view is visible and looping.
     */
    int loopCount = 0;
    /**
     * Read from the player in play, and only when a DurationCallback is present; it is -1 before
     * that.
     */
    int durationMs = -1;
    private Subscription progressSubscription = null;


    public FLFlippableVideoView(Context context) {
        this(context, null, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Barber.style(this, attrs, flipboard.app.R.styleable.FLFlippableVideoView, defStyleAttr);

        setBackgroundColor(0xFF000000);
        state = STATE_IDLE;
        videoWidth = 0;
        videoHeight = 0;

        textureView = new TextureView(getContext());
        volumeIcon = new FLChameleonImageView(getContext());
        final FrameLayout.LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        volumeIcon.setLayoutParams(layoutParams);
        volumeIcon.setBackground(null);
        // The icon stays hidden until showVolumeIcon is called. Its white normal and gray pressed
        // tints come from setColors.
        volumeIcon.setVisibility(GONE);
        int padding = getContext().getResources().getDimensionPixelSize(flipboard.app.R.dimen.text_suffix_margin);
        volumeIcon.setPadding(padding, padding, padding, padding);
        volumeIcon.setColors(ContextCompat.getColor(getContext(), flipboard.app.R.color.style_guide_white), ContextCompat.getColor(getContext(), flipboard.app.R.color.style_guide_gray));
        volumeIcon.setOnClickListener(volumeClickListener);

        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        addView(textureView);
        addView(volumeIcon);
    }

    public void setDurationCallback(DurationCallback durationCallback) {
        this.durationCallback = durationCallback;
    }

    public Observable<VideoStateEvent> getVideoStateObservable() {
        return eventBus.toObservable();
    }

    /**
     * play the current video and notify the video state observers
     */
    public final void play() {
        // Does nothing with no player or in the error, idle or preparing state. The prepared,
        // playing, paused and complete states pass, and the muted flag and the transform are
        // applied before start.
        if (isInPlayableState()) {
            setVolumeAndIcon(muted);

            if (shouldTransform) {
                updateVideoTransform();
            }

            mediaPlayer.start();
            state = STATE_PLAYING;
            eventBus.post(new VideoStateEvent(Message.Playing));

            // setup progress callback
            if (durationCallback != null) {
                // Stored so that the ticks and getTotalWatchedTime share one duration value.
                durationMs = mediaPlayer.getDuration();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Reports every 400 ms as a percentage: at 3000 ms into a 12000 ms video it
                    // reports 3000 * 100 / 12000 = 25. A play while playing replaces the ticks.
                    cancelProgressUpdates();
                    progressSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS)
                            .onBackpressureDrop()
                            .subscribe(new Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                    // The player can be released between ticks; this check avoids
                                    // calling into a null player. A stream of unknown length
                                    // (duration 0 or less) reports no progress.
                                    if (mediaPlayer != null && durationMs > 0) {
                                        durationCallback.onProgress(mediaPlayer.getCurrentPosition() * 100 / durationMs);
                                    }
                                }
                            });
                }
            }
        }
    }

    private void cancelProgressUpdates() {
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
    }

    /**
     * pause the current video and notify the video state observers
     */
    public final void pause() {
        // Needs a player that is actually playing. A call while prepared or complete changes
        // nothing and posts no event.
        if (isInPlayableState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = STATE_PAUSED;
            eventBus.post(new VideoStateEvent(Message.Paused));
            cancelProgressUpdates();
        }
    }

    public void setVideoUrl(String videoUrl) {
        // A URL equal to the current one, ignoring case, keeps the running player; any other URL
        // replaces it. startPlayback(false) prepares even before a surface exists.
        if ( !videoUrl.equalsIgnoreCase(this.videoUrl)) {
            this.videoUrl = videoUrl;
            startPlayback(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops only the progress ticks. The player is released when the texture's surface is
        // destroyed.
        cancelProgressUpdates();
        super.onDetachedFromWindow();
    }

    /**
     * by default this view will make the video fill the view. If no transformations should be
     * applied, set this to false.
     * @param shouldTransform whether to apply the video transform
     */
    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * by default this view will not crop when applying video transform. Set to true to enable cropping.
     * @param cropToFit whether to crop
     */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final void showVolumeIcon() {
        volumeIcon.setVisibility(VISIBLE);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public final void resetLoopCount() {
        loopCount = 0;
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public final void setVisible(boolean visible) {
        this.visible = visible;
        // Without autoPlay this always pauses, even when the view becomes visible. pause itself
        // does nothing unless the video is playing.
        if (autoPlay && this.visible) {
            play();
        } else {
            pause();
        }
    }

    /**
     * apply the calculated transform to the texture view
     */
    final synchronized void updateVideoTransform() {
        // TextureView stretches each frame to the view, so scaling by display size over canvas
        // size restores the video's ratio around the centre. Example: a 1920x1080 video (ratio
        // 1.78) in a 1000x1000 view with cropToFit gives 1777x1000, an x scale of 1.777 that crops
        // the sides. Without cropToFit it gives 1000x562, a y scale of 0.562 that leaves bands
        // above and below.
        int canvasWidth = textureView.getWidth();
        int canvasHeight = textureView.getHeight();

        int displayWidth;
        int displayHeight;
        final float wantedRatio = (float)videoWidth / videoHeight;
        final float currentRatio = (float)canvasWidth / canvasHeight;

        // For a video narrower than the view, cropToFit has no effect and the width branch runs.
        // Example: ratio 0.5 in 1000x1000 gives a height of 2000, a y scale of 2 that crops top
        // and bottom.
        if (cropToFit && wantedRatio > currentRatio) {
            // has wider ratio than canvas. Cropping. Scale to height
            displayHeight = canvasHeight;
            displayWidth = (int) (canvasHeight * wantedRatio);
        } else {
            // scale to width
            displayWidth = canvasWidth;
            displayHeight = (int) (canvasWidth / wantedRatio);
        }

        transform.reset();
        transform.setScale(
                (float) displayWidth / canvasWidth,  // x scaling
                (float) displayHeight / canvasHeight, // y scaling
                canvasWidth / 2,  // x center
                canvasHeight / 2); // y center
        textureView.setTransform(transform);
    }

    /**
     * Synchronized with updateVideoTransform so that width and height are read as a pair.
     */
    final synchronized void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Kept in a field so that startPlayback can attach it to players created later.
            surface = new Surface(surfaceTexture);

            if (videoUrl != null) {
                // With no player, either none was ever started or the last one was released along
                // with an earlier surface, so a new one is prepared. An existing player just gets
                // the new surface.
                if (mediaPlayer == null) {
                    startPlayback(true);
                } else {
                    mediaPlayer.setSurface(surface);
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Because the player is released with the surface, a new surface later restarts
            // preparation from the beginning. Returning true lets TextureView release the
            // SurfaceTexture.
            if (surface != null) {
                surface.release();
            }
            surface = null;
            releasePlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Runs when prepareAsync finishes. Playback starts here only when the view is visible
            // and autoplay is on; otherwise a later play or setVisible starts it.
            state = STATE_PREPARED;
            setVideoSize( mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight() );
            if (shouldTransform) {
                updateVideoTransform();
            }

            eventBus.post(new VideoStateEvent(Message.Prepared));

            if (visible && autoPlay && hasVideoUrl()) {
                play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            setVideoSize(width, height);
            if (shouldTransform) {
                updateVideoTransform();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Reports 100 percent on every completion, including each loop.
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }

            // update loop count and loop if needed
            if (visible && looping) {
                // Looping continues only while the view is visible. The state stays PLAYING and
                // the progress ticks keep running.
                loopCount++;
                mediaPlayer.start();
            } else {
                state = STATE_COMPLETE;
                eventBus.post(new VideoStateEvent(Message.Completed));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
            // Returning true marks the error as handled, so the player does not follow it with a
            // completion callback.
            state = STATE_ERROR;
            eventBus.post(new VideoStateEvent(Message.Error));
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                // indicates the video is no longer buffering
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    eventBus.post(new VideoStateEvent(Message.Buffered));
                    break;
                // indicates the video is buffering and will stutter/stall if not paused
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    eventBus.post(new VideoStateEvent(Message.Buffering));
                    break;
            }
            // Other info codes are ignored, and returning false reports them as unhandled.
            return false;
        }
    };

    final View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The icon and volume are set for the flipped value before the flag itself flips, so
            // the next play keeps the choice.
            setVolumeAndIcon(!muted);
            muted = !muted;
        }
    };

    /**
     * starts the playback process
     */
    private void startPlayback(boolean preparedSurface) {
        // && binds tighter than ||. So a call from the surface callback needs a surface, a call
        // from setVideoUrl does not, and any call without a URL returns.
        if (preparedSurface && surface == null || !hasVideoUrl()) {
            return;
        }
        // Releases any previous player first, so the view holds at most one.
        releasePlayer();

        try {
            mediaPlayer = new MediaPlayer();
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }

            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);

            // the surface may already have been made, at creation or for an earlier video
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }

            if (videoUrl != null) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.setOnInfoListener(infoListener);
            }

            // Preparation completes asynchronously in preparedListener.
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
            eventBus.post(new VideoStateEvent(Message.Preparing));
        } catch (IOException ignore) {
            // A data source that cannot be opened sets the error state without posting an Error
            // event.
            state = STATE_ERROR;
        }
    }

    /**
     * updates the volume icon
     * @param isMuted
     */
    private void setVolumeAndIcon(boolean isMuted) {
        // Without a player only the icon changes; play applies the muted setting to the next one.
        if (isMuted) {
            volumeIcon.setImageResource(flipboard.app.R.drawable.volume_off);
            if (mediaPlayer != null) mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
            volumeIcon.setImageResource(flipboard.app.R.drawable.volume_on);
            if (mediaPlayer != null) mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    /**
     * @return true if the mediaPlayer exists and is not in an error or idle state
     */
    private boolean isInPlayableState() {
        // A completed player counts as playable, and start then plays it again from the beginning.
        return (mediaPlayer != null &&
                state != STATE_ERROR &&
                state != STATE_IDLE &&
                state != STATE_PREPARING &&
                state != STATE_RELEASED);
    }

    /**
     * release the mediaPlayer and all it's resources
     */
    final void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            // Back to idle, so isInPlayableState refuses until a new player is prepared.
            state = STATE_IDLE;
        }
    }

    final boolean hasVideoUrl() {
        return videoUrl != null;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public long getTotalWatchedTime() {
        // Without a DurationCallback, durationMs stays -1 and this returns -1. Otherwise the
        // position is capped at the duration.
        return Math.min(durationMs, getCurrentPosition());
    }

    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }
}
