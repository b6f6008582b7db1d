/*
 * Robolectric test of SettingsActivity: picking values for mobile data and text size must change
 * NetworkManager and the display metrics at once. The FlapServer is shared through the companion
 * object, and both base URLs point at it. choose taps a preference row by title, runs the main
 * looper so its dialog shows, then taps the choice and idles again so the change is applied.
 */
package flipboard.activities

import android.app.AlertDialog
import android.os.Looper
import android.preference.Preference
import android.widget.ListView
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import flipboard.util.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen, opened by name as the start command does, with the server stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
    }

    // NetworkManager outlives the test.
    @After
    fun enableMobileData() {
        // Puts the setting back after each test, so a later test in the same process does not
        // start with requests blocked by "Disabled".
        NetworkManager.mobileDataSetting = "enabled"
    }

    /** Taps the setting titled [title], then [choice] in its dialog. */
    private fun choose(list: ListView, title: String, choice: String) {
        // The position is that of the first preference whose title matches; first throws if none
        // does. The view argument may be null here.
        list.performItemClick(null, (0 until list.count).first { (list.adapter.getItem(it) as Preference).title == title }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Choices are matched by their adapter entry's string, the label shown in the dialog.
        choices.performItemClick(null, (0 until choices.count).first { choices.adapter.getItem(it).toString() == choice }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mobileDataAndTextSizeTakeEffectAtOnce() {
        NetworkManager.updateConnectionState(true, false, false)
        val list = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<ListView>(android.R.id.list)
        // The screen lists six rows, counted from its adapter.
        assertEquals(6, list.count)
        assertTrue(texts(list).containsAll(listOf("Text size", "Normal", "Mobile data", "Enabled")))

        choose(list, "Mobile data", "Disabled")
        choose(list, "Text size", "Extra large")

        assertFalse(NetworkManager.canMakeRequests)
        val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
        // Extra large scales fonts to 1.3 times the density. The 0.07 tolerance absorbs rounding:
        // at mdpi, with density 1.0, scaledDensity must fall between 1.23 and 1.37.
        assertEquals(1.3f * metrics.density, metrics.scaledDensity, 0.07f)
        assertTrue(texts(list).containsAll(listOf("Disabled", "Extra large")))
    }
}
