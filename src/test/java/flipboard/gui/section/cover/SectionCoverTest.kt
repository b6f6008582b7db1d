/*
 * Checks SectionCover and MetricBar against data from a local FlapServer. The init block points
 * the settings at the server and signs the reader in before the activity field is built. The cover
 * test fetches a magazine section and takes its cover item. It then inflates, tags and binds a
 * SectionCover, waits for the metrics, avatars and background image that arrive later, and checks
 * the texts, the bottom gradient's placement and the invite e-mail. The second test builds a
 * MetricBar on its own from parsed Metric JSON.
 */
package flipboard.gui.section.cover

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A magazine's cover on the server stand-in's data: what it shows, and its invite button. */
@RunWith(RobolectricTestRunner::class)
class SectionCoverTest {
    /**
     * One server for the class, shared by every test instance through the companion.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
        // Signing in here, before the activity is built, binds the cover for the reader who owns
        // the magazine, so the invite button is offered.
        AccountHelperTest.signIn("sample_reader")
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun theCoverShowsTheMagazineAndItsInviteButtonSharesItsShortenedLink() {
        // The magazine as the user's list of sections has it (by id only); its feed says what it is.
        val magazine = FlipboardManager.instance.user.getOrCreateSection("flipboard/magazine%2F1001-weekend", null, null, null, null)
        // fetchNew runs asynchronously; waiting until updating clears and items exist means the
        // feed, cover item included, has arrived.
        magazine.fetchNew()
        AccountHelperTest.await { !magazine.updating.get() && magazine.hasItems() }
        val item = magazine.items.first { it.isSectionCover }

        // As the section adapter makes it: inflated into the page, tagged with its item, then bound.
        val page = FrameLayout(activity)
        activity.setContentView(page)
        val cover = LayoutInflater.from(activity).inflate(R.layout.item_section_cover, page, false) as SectionCover
        // The item is set as the view's tag before bindItem, in the same order the section adapter
        // uses.
        cover.getView().setTag(item)
        cover.bindItem(magazine, item)
        page.addView(cover)
        fun text(id: Int) = cover.findViewById<TextView>(id).text.toString()
        // Metrics and contributor avatars fill in after binding, so both are awaited; this
        // magazine yields three avatars.
        AccountHelperTest.await { cover.metricBar.childCount > 0 }
        AccountHelperTest.await { cover.contributorAvatars.childCount == 3 }
        assertEquals(View.VISIBLE, cover.findViewById<View>(R.id.section_cover_invite_button).visibility)

        assertEquals("Weekend Travel", text(R.id.section_cover_title))
        assertEquals("Short trips worth taking", text(R.id.section_cover_subtitle))
        // Only the start of the author line is fixed; the full text is passed as the failure
        // message.
        assertTrue(text(R.id.section_cover_author), text(R.id.section_cover_author).startsWith("Sample Reader, Ana Costa"))
        assertEquals("Lake Guide", text(R.id.section_cover_info_text))
        // Each metric is a TextView holding the value, a newline, then the label, as "1\nFollower"
        // in the next test shows.
        assertTrue((cover.metricBar.getChildAt(0) as TextView).text.startsWith("1\n"))
        AccountHelperTest.await { cover.backgroundImageView.drawable != null }
        // The gradient darkens the bottom of the cover, under the metrics and info text.
        assertEquals(cover.height, cover.bottomGradient.bottom)
        assertEquals(cover.height - cover.bottomGradient.measuredHeight, cover.bottomGradient.top)

        // The owner invites contributors: an email with the magazine's shortened link.
        cover.findViewById<View>(R.id.section_cover_invite_button).performClick()
        // The click starts an activity asynchronously; the started intent carries the e-mail
        // intent in EXTRA_INTENT.
        AccountHelperTest.await { shadowOf(activity).peekNextStartedActivity() != null }
        val email = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Contribute to Weekend Travel", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val message = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link lies under base + "/s/"; what follows it varies, so only the prefix is checked.
        assertTrue(message, message.startsWith("Sample Reader invites you to contribute to Weekend Travel, a magazine by Sample Reader: $base/s/"))
        assertNotNull(cover.getItem())
    }

    @Test
    fun aProfilesFollowerCountIsNamed() {
        val bar = MetricBar(activity, null)
        bar.setMetrics(listOf("""{"type": "follower", "raw": 1, "value": "1"}""", """{"type": "follower", "raw": 3, "value": "3"}""")
                .map { JsonSerializationWrapper.fromJson(it, Metric::class.java)!! }, { false })

        // The label is singular for raw 1 and plural for raw 3.
        assertEquals(listOf("1\nFollower", "3\nFollowers"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() })
    }
}
