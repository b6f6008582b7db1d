/*
 * Checks that the app's foreground state, the crash breadcrumbs and NetworkManager's pause follow
 * an activity's start and stop, with the pause waiting out a delay read from the remote config.
 * The config has to be loaded first, so the test fetches it over a new connection before opening
 * any screen.
 */
package flipboard.service

import android.os.Looper
import flipboard.activities.AboutActivity
import flipboard.io.NetworkManager
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.AppStateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import flipboard.util.AccountHelperTest.Companion.await

/** The app going to the background and coming back, as its screens start and stop. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val server = FlapServer()
    private val base = "http://localhost:" + server.start(0)
    private val manager = FlipboardManager.instance

    /**
     * Advances the main looper's clock 100 ms past AppStateHelper's background delay, so the app
     * counts as backgrounded without real waiting.
     */
    private fun leaveScreen() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStateHelper.BACKGROUND_DELAY_MILLIS + 100))

    @Test
    fun backgroundPausesTheNetworkAfterTheConfigsDelayAndForegroundResumesIt() {
        manager.settingsPreferences.edit().putString("server_baseurl", base).commit()
        server.setFile("config.json", "{\"PauseNetworkAfterBackgroundedDelayWifi\": 1}")
        NetworkManager.updateConnectionState(false, false, true)
        // Going offline and then online counts as a new connection, which fetches config.json from
        // the local server.
        NetworkManager.updateConnectionState(true, false, true)
        await { getConfigSetting().PauseNetworkAfterBackgroundedDelayWifi == 1L }
        NetworkManager.pauseNetwork()
        val requests = server.count("file:config.json")

        // Coming back: the network resumes and the watched files are fetched again.
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup()
        assertTrue(AppStateHelper.isForeground)
        assertFalse(NetworkManager.isPaused)
        // Only fg and bg crumbs are compared, so other crumbs logged in between do not matter.
        assertEquals("fg", manager.crashInfo.breadcrumbs.last { it == "fg" || it == "bg" })
        await { server.count("file:config.json") > requests }

        // Leaving: a second later the network pauses.
        screen.pause().stop()
        leaveScreen()
        assertFalse(AppStateHelper.isForeground)
        assertEquals("bg", manager.crashInfo.breadcrumbs.last { it == "fg" || it == "bg" })
        await { NetworkManager.isPaused }

        // Back before the delay ends: the network stays on.
        screen.start()
        assertFalse(NetworkManager.isPaused)
        screen.stop()
        leaveScreen()
        screen.start()
        // Real time, longer than the one-second pause delay: a pause not cancelled by start would
        // have fired by now.
        Thread.sleep(1500)
        assertFalse(NetworkManager.isPaused)
        // This server belongs to the test instance, so it is stopped here.
        server.stop()
    }
}
