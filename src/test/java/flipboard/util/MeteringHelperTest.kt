/*
 * Starts one FlapServer per class; init points the app's base URL at it, marks the network
 * connected and clears MeteringHelper's stored preferences. loadServices refetches services.json
 * until it names examplenews, then refreshes ServicesManager so metering rules come from that
 * file. The first test refreshes the Example News section and calls MeteringHelper directly on its
 * items. The second opens each item in a DetailActivity and reads the loaded page, access type and
 * footer.
 */
package flipboard.util

import android.webkit.WebView
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServicesManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.MeteringHelper.AccessType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Paywall metering of a service's articles, configured by the server's services file (2 a day). */
@RunWith(RobolectricTestRunner::class)
class MeteringHelperTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
        // A new process: the reads of an earlier test are gone.
        MeteringHelper.servicePreferences = null
    }

    private fun loadServices() {
        val file = FlipboardManager.instance.getRemoteWatchedFile("services.json")
        // Invalidating forces a refetch; the await below polls the file until the new content is
        // there.
        file.invalidate()
        await { String(file.readBytes()).contains("examplenews") }
        ServicesManager.refresh()
    }

    @Test
    fun articlesAreCountedUpToTheLimitAndReadAgainFreely() {
        loadServices()
        val section = Section("sid/source/example-news", "source", "Example News", "examplenews", null, false)
        Section.refresh(section, false)
        // Waits for items and for the refresh to finish, so every item is present.
        await { section.hasItems() && !section.updating.get() }
        val context = FlipboardManager.instance.appContext
        // !! fails at once if the feed lacks any of the three paid items.
        val (paid1, paid2, paid3) = listOf("paid-1", "paid-2", "paid-3").map { section.findItemById(it)!! }

        // With 0 of 2 read, paid-1 would use a free read (COUNTED); once recorded it is FULL, so
        // rereading costs nothing.
        assertEquals(AccessType.COUNTED, MeteringHelper.getAccessType(context, paid1))
        MeteringHelper.recordArticleRead(context, paid1)
        assertEquals(AccessType.FULL, MeteringHelper.getAccessType(context, paid1))
        // The footer counts the item as if opened: 1 read so far plus paid-2 gives "2 of 2".
        assertEquals("2 of 2 free Example News articles read today", MeteringHelper.getMeteringFooter(context, paid2)!!.meterMessage)

        MeteringHelper.recordArticleRead(context, paid2)
        MeteringHelper.recordArticleRead(context, paid2)
        // paid-2 recorded twice counts once, so the total is 2, the daily limit.
        assertEquals(2, MeteringHelper.getItemsReadThisPeriod(context, "examplenews"))
        // At 2 of 2 an unread paid item gets NONE.
        assertEquals(AccessType.NONE, MeteringHelper.getAccessType(context, paid3))
        // Items of services that don't meter are always read in full, and get no footer.
        val free = section.findItemById("link-1")!!
        assertEquals(AccessType.FULL, MeteringHelper.getAccessType(context, free))
        assertNull(MeteringHelper.getMeteringFooter(context, free))
    }

    @Test
    fun openingPaywalledItemsCountsThemAndPastTheLimitTheirPagesStayClosed() {
        loadServices()
        /** Opens the item of Paywall Daily as a tap on it does, and gives its page, access type and metering footer. */
        fun open(itemId: String): List<String?> {
            val intent = ActivityUtil.createDetailIntent(FlipboardManager.instance.appContext, itemId, "sid/source/example-news", false, true, "layout")
            val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
            // A filled title is the sign that the item has loaded and the views below are set.
            await { detail.findViewById<TextView>(R.id.detail_title).text.isNotEmpty() }
            return listOf(shadowOf(detail.findViewById<WebView>(R.id.detail_web_view)).lastLoadedUrl,
                    detail.findViewById<TextView>(R.id.detail_access_type).text.toString(), detail.findViewById<TextView>(R.id.detail_metering_footer).text.toString())
        }

        // Counts go 1 and 2 as paid-1 and paid-2 open, each as COUNTED.
        assertEquals(listOf("$base/articles/paid-1", "COUNTED", "1 of 2 free Example News articles read today"), open("paid-1"))
        assertEquals(listOf("$base/articles/paid-2", "COUNTED", "2 of 2 free Example News articles read today"), open("paid-2"))
        assertEquals(2, MeteringHelper.getItemsReadThisPeriod(FlipboardManager.instance.appContext, "examplenews"))
        // Past the limit the web view loads no URL, access is NONE and the footer stays at "2 of
        // 2".
        assertEquals(listOf(null, "NONE", "2 of 2 free Example News articles read today"), open("paid-3"))
    }
}
