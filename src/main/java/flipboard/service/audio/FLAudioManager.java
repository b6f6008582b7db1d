package flipboard.service.audio;

import android.media.MediaPlayer;

/**
 * Plays an item's audio. There is one at a time, in {@link #instance}, while audio is loaded;
 * playback stops when the app goes to the background.
 */
public class FLAudioManager {
    public static FLAudioManager instance;

    private final MediaPlayer player;

    public FLAudioManager(MediaPlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void onAppBackgrounded() {
        if (player.isPlaying()) {
            player.pause();
        }
    }
}
