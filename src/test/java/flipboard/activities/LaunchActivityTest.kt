/*
 * Robolectric tests of where LaunchActivity sends the user. Each test builds the activity with a
 * launch intent, reads the next activity started on the shadow application, and checks its class,
 * any carried extras, and that the launcher finishes itself. The "firstLaunch" flag in the
 * settings preferences picks the path, so the second test turns it off before building.
 */
package flipboard.activities

import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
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
    fun userPastFirstLaunchGoesToTheHomeCarouselWithTheExtras() {
        // commit writes synchronously, so the flag is already false when LaunchActivity reads it
        // during setup.
        FlipboardManager.instance.settingsPreferences.edit().putBoolean("firstLaunch", false).commit()

        val launch = Robolectric.buildActivity(LaunchActivity::class.java, LaunchActivity.createIntent(app).putExtra("launch_from", "widget")).setup().get()

        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component!!.className)
        assertEquals("widget", home.getStringExtra("launch_from"))
        assert(launch.isFinishing)
    }
}
