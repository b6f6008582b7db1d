/*
 * Checks how the started application classifies the device from the screen qualifiers that each
 * test sets through Config. A narrow portrait screen comes out as a phone that flips and uses the
 * phone templates. A smallest-width-720dp landscape screen comes out as a tablet that does not
 * flip.
 */
package flipboard.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the started app makes of the device it runs on. */
@RunWith(RobolectricTestRunner::class)
class DeviceProfileTest {
    private val app = FlipboardApplication.instance

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    fun phoneInPortraitFlipsWithThePhoneTemplates() {
        assertTrue(app.isPhone)
        assertEquals("aphone", app.deviceClass)
        assertTrue(app.buildFlipParams().shouldFlip)
        assertNotNull(app.buildFlipParams().typeface)
        assertNotNull(app.findTemplateByName("two-up"))
        // "Three-Up" is missing here but found in the tablet test below, so which templates can be
        // found depends on the device class.
        assertNull(app.findTemplateByName("Three-Up"))
        assertTrue(app.isAfterCutoff())
        assertTrue(app.screenInches > 3f)
    }

    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1280dp-land")
    fun largeScreenIsATabletThatDoesNotFlip() {
        assertTrue(app.isTablet)
        assertEquals("apad", app.deviceClass)
        assertFalse(app.shouldFlip())
        assertNotNull(app.findTemplateByName("Three-Up"))
    }
}
