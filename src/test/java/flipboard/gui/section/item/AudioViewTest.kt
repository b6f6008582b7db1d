/*
 * Opens a SectionActivity for an audio source served by a local FlapServer, with ads off, and
 * follows one episode through play, a stop from the toolbar, a second play and the app going to
 * the background. The checks tie together the AudioView's play button text, the toolbar's stop
 * item visibility and FLAudioManager.instance, which is present while audio plays and null after
 * the toolbar stop. The server here belongs to the test instance and is stopped at the end of the
 * test.
 */
package flipboard.gui.section.item

import android.os.Looper
import android.view.View
import android.widget.Button
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.audio.FLAudioManager
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.AppStateHelper
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.ActivityUtil
import flipboard.util.texts
import flipboard.util.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** An audio section's episode on its own screen: played by its control, stopped from the toolbar, paused when the app leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class AudioViewTest {
    private val server = FlapServer()
    private val base = "http://localhost:" + server.start(0)

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putBoolean("enable_ads", false).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    @Test
    fun anEpisodePlaysStopsFromTheToolbarAndPausesInTheBackground() {
        // As the start host does, the player gives each media source default info.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The section toolbar's menu is a signed-in user's.
        AccountHelperTest.signIn("sample_reader")
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(SectionActivity::class.java, ActivityUtil.createSectionIntent(app, "sid/source/tech-podcast", "test")).setup()
        val root = screen.get().window.decorView
        // Waiting for the episode and section titles to be shown means the feed has loaded and its
        // views exist.
        await { texts(root).containsAll(listOf("Episode 1: small chips", "Tech Talk")) }
        // The episode's AudioView is found by its item id rather than by its position in the tree.
        val episode = views(root).first { (it as? AudioView)?.item?.id == "pod-1" }
        val play = episode.findViewById<Button>(R.id.audio_play_button)
        // The tree can hold more than one FLToolbar; the one whose menu has the stop item is used.
        val toolbar = views(root).filterIsInstance<FLToolbar>().first { it.menu.findItem(R.id.stop_audio_menu_item) != null }
        val stop = toolbar.menu.findItem(R.id.stop_audio_menu_item)
        assertFalse(stop.isVisible)

        play.performClick()
        // Playback starts asynchronously; the manager's url points at the episode's mp3 on the
        // local server.
        await { FLAudioManager.instance?.isPlaying() == true }
        assertEquals("$base/audio/pod-1.mp3", FLAudioManager.instance!!.url)
        assertEquals("Pause", play.text.toString())
        assertTrue(stop.isVisible)

        // Stopping through the menu takes effect at once: the manager instance is cleared and both
        // the button and the menu item reset without waiting.
        toolbar.menu.performIdentifierAction(R.id.stop_audio_menu_item, 0)
        assertNull(FLAudioManager.instance)
        assertFalse(stop.isVisible)
        assertEquals("Play", play.text.toString())

        play.performClick()
        await { FLAudioManager.instance?.isPlaying() == true }
        screen.pause().stop()
        // Pausing waits for AppStateHelper's background delay, so the clock is moved 100 ms past
        // it; the manager then still exists but no longer plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStateHelper.BACKGROUND_DELAY_MILLIS + 100))
        assertFalse(FLAudioManager.instance!!.isPlaying())
        assertEquals("Play", play.text.toString())
        // Each test instance starts its own server, so it is stopped here.
        server.stop()
    }
}
