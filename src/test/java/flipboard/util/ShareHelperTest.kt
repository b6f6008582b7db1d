/*
 * Drives the share and magazine helpers from a live AboutActivity against a local FlapServer,
 * which the companion starts on a free port. Init writes that server's address into
 * server_baseurl, sets the network state and signs in sample_reader. The two share tests wait
 * until a chooser starts and read the shared text from its inner intent. They then send the short
 * link in that text back to the server's lengthenURL to see where it points. The delete test
 * listens on the user's event bus, then deletes a second time so that the server's refusal shows
 * as a toast.
 */
package flipboard.util

import android.content.Intent
import android.widget.TextView
import flipboard.app.R
import flipboard.activities.AboutActivity
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.model.LengthenURLResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sharing a magazine (an invitation to contribute) and changing magazines, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        private const val MAGAZINE = "flipboard/magazine%2F1001-weekend"
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
        AccountHelperTest.signIn("sample_reader")
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun sharingAMagazineInvitesContributorsWithItsShortenedLink() {
        val magazine = Section(MAGAZINE, "magazine", "Weekend Travel", "flipboard", null, false)
        // The item's author name appears in the invitation as the owner: "a magazine by Sample
        // Reader".
        magazine.items.add(FeedItem("post").apply { authorDisplayName = "Sample Reader" })

        ShareHelper.loadMagazineShareInfo(activity, magazine, "magazine_cover")
        // The chooser starts only after the server has shortened the link, so the test polls until
        // an activity has been started before taking it.
        AccountHelperTest.await { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Contribute to Weekend Travel", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message argument is the text itself, so a failure prints what was shared. Only the
        // prefix is checked because the server chooses the code after /s/.
        assertTrue(text, text.startsWith("sample_reader invites you to contribute to Weekend Travel, a magazine by Sample Reader: $base/s/"))
        val longUrl = FlapClient.lengthenURL(text.substringAfterLast(": ")).toBlocking().first() as LengthenURLResponse
        assertEquals("$base/section/flipboard%2Fmagazine%252F1001-weekend?event=inviteToContribute", longUrl.result)
    }

    @Test
    fun sharingATwitterItemSendsItsMentionsTitleAndShortenedLink() {
        val item = FeedItem("status").apply {
            service = "twitter"
            title = "Hello"
            authorUsername = "alice"
            sourceURL = "$base/articles/tech-1"
        }
        SocialHelper.shareItem(activity, Section("sid/topic/technology", null, "Technology", "flipboard", null, false), item, "social_card")
        AccountHelperTest.await { shadowOf(activity).peekNextStartedActivity() != null }

        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is the author's mention, then the title, then the short link. The last space
        // comes just before the link, which the next line lengthens back to sourceURL.
        assertTrue(text, text.startsWith("@alice Hello $base/s/"))
        assertEquals(item.sourceURL, (FlapClient.lengthenURL(text.substringAfterLast(" ")).toBlocking().first() as LengthenURLResponse).result)
    }

    @Test
    fun deletingAMagazineRemovesItOnTheServerAndForTheUser() {
        val user = FlipboardManager.instance.user
        val events = ArrayList<User.Message>()
        user.eventBus.events().subscribe { events.add(it.message) }
        // single() fails unless the signed-in account has exactly one magazine.
        val target = user.getMagazines().single().magazineTarget!!

        ShareHelper.deleteMagazine(activity, target)
        // The wait counts the events; their order is checked below.
        AccountHelperTest.await { events.size == 2 }

        assertEquals(listOf(User.Message.MAGAZINES_CHANGED, User.Message.MAGAZINE_REMOVED), events)
        assertTrue(user.getMagazines().isEmpty())

        // The server no longer has it as the user's: a second delete fails and says so.
        ShadowToast.reset()
        ShareHelper.deleteMagazine(activity, target)
        // The reset above cleared any earlier toast, so the toast seen now is the one this failing
        // delete shows.
        AccountHelperTest.await { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.flip_generic_error), (ShadowToast.getLatestToast().view as TextView).text)
    }
}
