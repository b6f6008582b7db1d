/*
 * Starts the application by hand over settings stored in an older layout, then checks what the
 * start makes of them. startApp first attaches the system's base context, then calls onCreate, in
 * the same order the system uses. The test checks the locale, the renamed preference keys, the
 * tablet mode without flipping, the font scaling and the launch bookkeeping.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

/**
 * The application's start on a device that already holds settings of an older version: the
 * settings are written first, then the app is created as the system would create it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StartupTest {
    /**
     * The config swaps the app class for a plain Application, so the Robolectric application only
     * supplies the base context and the preference file. The test then creates its own
     * FlipboardApplication.
     */
    private val device = RuntimeEnvironment.getApplication()
    private val prefs = device.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    private fun startApp(): FlipboardApplication {
        val app = FlipboardApplication()
        // attach is not callable from app code, so it is reached through reflection. onCreate runs
        // only afterwards, because before attach the app has no base context for resources or
        // preferences.
        ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ReflectionHelpers.ClassParameter.from(Context::class.java, device.baseContext))
        app.onCreate()
        return app
    }

    @Test
    fun startUpgradesOldSettingsAndKeepsVersionBookkeeping() {
        // The old keys hold ints, or a bare locale string. After the start, the mode, font size
        // and flip orientation are read back as strings under pref_ keys: for example, font_size
        // 150 becomes pref_font_size "150", and application_mode is removed.
        prefs.edit().putString("locale_override", "de").putInt("application_mode", 1).putInt("font_size", 150)
                .putInt("flip_orientation", 1).putString("lastLaunchedVersion", "3.9.0").commit()

        val app = startApp()

        assertEquals(Locale("de", "DE"), Locale.getDefault())
        assertFalse(prefs.contains("application_mode"))
        assertEquals("1", prefs.getString("pref_app_mode", null))
        assertEquals("150", prefs.getString("pref_font_size", null))
        assertEquals("1", prefs.getString("pref_key_flip_orientation", null))
        assertTrue(app.isTablet)
        assertFalse(app.shouldFlip())
        // A font_size of 150 scales text by 1.5, so scaledDensity is expected to be 1.5 × density,
        // within 0.13.
        assertEquals(1.5f * app.resources.displayMetrics.density, app.resources.displayMetrics.scaledDensity, 0.13f)
        assertTrue(prefs.getLong("firstLaunchTime", 0) > 0)
        // The stored version 3.9.0 differs from the running one, so it is replaced and the launch
        // count for the current version starts again at 1.
        assertEquals("4.0.8", prefs.getString("lastLaunchedVersion", null))
        assertEquals(1, prefs.getInt("currentVersionLaunchCount", 0))
        assertEquals("4.0.8.4165", prefs.getString("lastLaunchedMinorVersion", null))
        assertTrue(FlipboardManager.instance.appContext === app)
        FlipboardApplication.waitForInit()
    }
}
