/*
 * Opens FacebookDeepLinkHandler with a VIEW intent for a web URL and checks that it starts a
 * section for that URL, records where the user came from and finishes itself.
 */
package flipboard.service

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A link from the Facebook app opens the section that resolves its URL. */
@RunWith(RobolectricTestRunner::class)
class FacebookDeepLinkHandlerTest {
    @Test
    fun linkOpensItsResolvedSectionAndTheHandlerCloses() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/a story?id=1"))
        val handler = Robolectric.buildActivity(FacebookDeepLinkHandler::class.java, intent).create().get()

        val started = shadowOf(handler).nextStartedActivity
        // The whole URL, its space and query included, is carried inside the id in encoded form.
        assertEquals("resolve/flipboard/url%2Fhttps%253A%252F%252Fnews.example%252Fa%2Bstory%253Fid%253D1", started.getStringExtra("extra_section_id"))
        assertEquals("facebook_app", started.getStringExtra("extra_nav_from"))
        assertEquals("facebook_app", FlipboardManager.activityName)
        assertTrue(handler.isFinishing)
    }
}
