/*
 * Drives a SectionPaginator over a section fetched from a local FlapServer, then steps its
 * FLAdManager through page landings to check where the display ad goes and which requests follow.
 * The server sits in the companion object, so it starts once for the class and its request counts
 * build up across tests; that is why most checks compare a count with one read just before the
 * action. Each test needs openSection first, since placeFullPageAd needs a fetched, exhausted
 * section and an ad already waiting in pendingAsset.
 */
package flipboard.service

import android.content.Intent
import android.os.Looper
import android.view.View
import flipboard.app.R
import flipboard.gui.section.item.AdItemView
import org.robolectric.RuntimeEnvironment
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPaginator
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A section's pages get the ad server's display ad where FLAdManager places it, and report what the user saw of it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class AdPlacementTest {
    companion object {
        private val server = FlapServer()
        /**
         * Port 0 lets the system pick a free port; start returns it, and every URL the tests
         * expect is built from this base.
         */
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        // Runs for each test instance: points both the API and the ad server at the local base and
        // forces the ad with id ad-page-1, which the assertions below expect.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", true).putString("ad_override", "ad-page-1").commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /**
     * Replaced by the paginator's callback each time it rebuilds its pages, so reads see the
     * latest layout.
     */
    private var groups: List<Group> = emptyList()

    private fun openSection(): SectionPaginator {
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        val paginator = SectionPaginator(section, { groups = it }, false, { null })
        paginator.setViewSize(360, 640)
        paginator.entered = true
        paginator.observeItemEvents(section.itemEventBus.events()).subscribe()
        Section.refresh(section, false)
        // Waits for the last page, at least four groups and an ad fetched but not yet placed, the
        // state placeFullPageAd needs.
        await { section.isExhausted && groups.size >= 4 && paginator.adManager.pendingAsset != null }
        return paginator
    }

    @Test
    fun theDisplayAdGoesAfterThePageSeenAndReportsSkipsAndImpressions() {
        val paginator = openSection()
        val ads = paginator.adManager

        // Not before its one page has been seen.
        paginator.placeFullPageAd()
        assertNull(groups.firstOrNull { it.asset != null })

        // As the section screen does when a page settles: landed, then an ad placed.
        ads.onPageLanded(0, null, 1, null)
        paginator.placeFullPageAd()
        val adPage = groups.indexOfFirst { it.asset != null }
        // Landing on page 0 puts the ad at index 1, just after the one page seen.
        assertEquals(1, adPage)
        val ad: Ad = groups[1].asset!!.ad
        assertEquals("ad-page-1", ad.ad_id)
        assertEquals(base + "/v1/static/sunrise.png", groups[1].asset!!.asset!!.url)

        // A tap on the ad's page opens the section that its link names.
        val app = RuntimeEnvironment.getApplication()
        // A real header-ad view is inflated and bound, so the click goes through its own handler.
        val adView = View.inflate(app, R.layout.item_page_header_ad, null) as AdItemView
        adView.bindAd(Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false), groups[1].asset!!, "layout")
        val clicks = server.count("click:click-page-1")
        adView.performClick()
        assertEquals("sid/topic/space", shadowOf(app).nextStartedActivity.getStringExtra("extra_section_id"))
        await { server.count("click:click-page-1") == clicks + 1 }

        // Flipped past it: skipped, and the next ad is asked for.
        ads.onPageLanded(2, null, 2, null)
        await { server.count("impression:imp-page-1:skipped") == 1 && server.count("query") >= 2 }

        // Back onto it: its impression, with its third-party tracker.
        val impressions = server.count("impression:imp-page-1:impression")
        val tracked = server.count("track:ad=ad-page-1&event=impression")
        // Landing on index 1 with its Ad marks the ad as seen, unlike the earlier landings that
        // passed null.
        ads.onPageLanded(1, ad, 0, null)
        await { server.count("impression:imp-page-1:impression") == impressions + 1 && server.count("track:ad=ad-page-1&event=impression") == tracked + 1 }
    }

    @Test
    fun landingOnThePlacedAdAsksForTheNextWithThePagesSeenBeforeIt() {
        val paginator = openSection()
        paginator.adManager.onPageLanded(0, null, 1, null)
        paginator.placeFullPageAd()
        // Read before the landing, so the check is for exactly one more query carrying pages=1,
        // the one page seen before the ad.
        val queries = server.count("query:pages=1")

        paginator.adManager.onPageLanded(1, groups[1].asset!!.ad, 0, null)
        await { server.count("query:pages=1") == queries + 1 }
    }

    @Test
    fun anAdLinkOpensItsSectionOrItsUrl() {
        val app = RuntimeEnvironment.getApplication()
        val from = Section("sid/topic/technology", "topic", "Technology", "flipboard", null, false)
        val ad = Ad().apply { ad_id = "ad-page-1"; ad_type = "page" }

        // The section id is percent-encoded inside the link and comes out decoded; the same call
        // also adds that section to the user, checked below with findSection.
        FLAdManager.openAdLink(app, from, ad, "flipboard://showSection/sid%2Ftopic%2Fspace?title=Space")
        val sectionIntent = shadowOf(app).nextStartedActivity
        assertEquals("sid/topic/space", sectionIntent.getStringExtra("extra_section_id"))
        assertEquals("advertisement", sectionIntent.getStringExtra("extra_nav_from"))
        assertEquals("sid/topic/space", FlipboardManager.instance.user.findSection("sid/topic/space")?.tocSection?.remoteid)

        // A plain http link is not a section link, so it opens as an ACTION_VIEW intent on the URL
        // itself.
        FLAdManager.openAdLink(app, from, ad, "$base/articles/ad-1")
        val urlIntent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, urlIntent.action)
        assertEquals("$base/articles/ad-1", urlIntent.dataString)

        val clicks = server.count("click:click-page-1")
        val tracked = server.count("track:ad=ad-page-1&event=click")
        // One call reports the click to the ad server and hits the tracker URL it is given; both
        // counts must rise by one.
        FLAdManager.trackAdClick("click-page-1", listOf("$base/v1/ads/track?ad=ad-page-1&event=click"))
        await { server.count("click:click-page-1") == clicks + 1 && server.count("track:ad=ad-page-1&event=click") == tracked + 1 }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
