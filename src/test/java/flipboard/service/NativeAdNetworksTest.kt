/*
 * Runs the section pages with a DFP ad and then a Facebook ad forced through ad_override, and
 * checks that neither network's missing fill changes the pages. The test knows each network was
 * tried only from FLAdManager's log lines, which is why its logging is turned on first. Each call
 * of pagesWith builds a fresh section and paginator.
 */
package flipboard.service

import flipboard.gui.section.Group
import flipboard.gui.section.SectionPaginator
import flipboard.io.NetworkManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Ads of the DFP and Facebook networks: their stand-ins have no fill, and the section's pages go on without them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class NativeAdNetworksTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", true).commit()
        NetworkManager.updateConnectionState(true, false, true)
        // Its messages reach ShadowLog, which pagesWith waits on.
        FLAdManager.log.enabled = true
    }

    private fun pagesWith(adId: String, networkLog: String): List<Group> {
        // Each call sets its own ad id before fetching, so the two calls get different ads.
        FlipboardManager.instance.settingsPreferences.edit().putString("ad_override", adId).commit()
        val section = Section("sid/source/daily-tech-news", "source", null, "flipboard", null, false)
        var groups: List<Group> = emptyList()
        val paginator = SectionPaginator(section, { groups = it }, false, { null })
        paginator.setViewSize(360, 640)
        paginator.entered = true
        paginator.observeItemEvents(section.itemEventBus.events()).subscribe()
        Section.refresh(section, false)
        // Besides the pages, waits for the network's log line and for the ad query to finish,
        // shown by querySubscription going back to null.
        await { section.isExhausted && groups.size >= 4 && ShadowLog.getLogs().any { it.msg.contains(networkLog) } && paginator.adManager.querySubscription == null }
        paginator.adManager.onPageLanded(0, null, 1, null)
        paginator.adManager.onPageLanded(1, null, 2, null)
        // After landing on pages 0 and 1 an ad would be due, yet with no fill nothing is placed.
        paginator.placeFullPageAd()
        return groups
    }

    @Test
    fun aDfpOrFacebookAdWithoutFillLeavesThePagesAsTheyAre() {
        val dfp = pagesWith("ad-dfp-1", "onAdFailedToLoad (3)")
        // Seven items in four pages of one, two, two and two, with no ad page in between.
        assertEquals(listOf(listOf("news-1"), listOf("news-2", "news-3"), listOf("news-4", "news-5"), listOf("news-6", "news-7")),
                dfp.map { g -> g.items.map { it.id } })
        assertEquals(0, dfp.count { it.asset != null })

        val facebook = pagesWith("ad-facebook-1", "requesting native facebook ad")
        assertEquals(4, facebook.size)
        assertEquals(0, facebook.count { it.asset != null || it.items.any { item -> item.flintAd != null } })
    }
}
