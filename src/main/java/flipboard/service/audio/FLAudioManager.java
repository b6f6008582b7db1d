package flipboard.service.audio;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays an item's audio on the MediaPlayer it is given. There is one at a time, in {@link #instance},
 * from its start until it stops (or its audio ends); playback pauses when the app goes to the background.
 */
public class FLAudioManager {
    /**
     * Neither the constructor nor start sets this; stop clears it only when it still points here.
     */
    public static FLAudioManager instance;

    private final MediaPlayer player;
    /** The url of the audio it plays. */
    public final String url;
    /** Told after playback starts, pauses or stops. */
    private final Runnable onChange;
    /**
     * Set only by the prepared listener; until then pause and resume cannot drive the player.
     */
    private boolean prepared;
    private boolean paused;

    public FLAudioManager(MediaPlayer player, String url, Runnable onChange) {
        this.player = player;
        this.url = url;
        this.onChange = onChange;
    }

    /** Opens the audio and plays it once it is ready, unless paused by then. */
    public void start() throws IOException {
        player.setOnPreparedListener(p -> {
            prepared = true;
            // A pause before the audio was ready keeps it from starting.
            if (!paused) player.start();
            onChange.run();
        });
        // The end of the audio releases the player and clears the instance, like a stop by the
        // user.
        player.setOnCompletionListener(p -> stop());
        player.setDataSource(url);
        player.prepareAsync();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** Whether it was paused (it plays, or is about to, otherwise). */
    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
        if (player.isPlaying()) {
            player.pause();
        }
        onChange.run();
    }

    public void resume() {
        paused = false;
        // Before the audio is ready this only clears paused; the prepared listener then starts
        // playback.
        if (prepared) {
            player.start();
        }
        onChange.run();
    }

    /** Stops playback for good: the player is released and this is no longer the instance. */
    public void stop() {
        if (instance == this) {
            instance = null;
        }
        player.release();
        onChange.run();
    }

    public void onAppBackgrounded() {
        pause();
    }
}
