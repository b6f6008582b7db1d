package flipboard.activities

import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newUserGoesToTheFirstLaunchScreenOfThePhone() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assert(launch.isFinishing)
    }

    @Test
    fun userPastFirstLaunchGoesNowhereWhileHomeIsMissing() {
        FlipboardManager.instance.settingsPreferences.edit().putBoolean("firstLaunch", false).commit()

        Robolectric.buildActivity(LaunchActivity::class.java).setup()

        assertNull(shadowOf(app).nextStartedActivity)
    }
}
