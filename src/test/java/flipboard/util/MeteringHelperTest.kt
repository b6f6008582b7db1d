package flipboard.util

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
import org.robolectric.RobolectricTestRunner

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
    }

    @Test
    fun articlesAreCountedUpToTheLimitAndReadAgainFreely() {
        val file = FlipboardManager.instance.getRemoteWatchedFile("services.json")
        file.invalidate()
        await { String(file.readBytes()).contains("examplenews") }
        ServicesManager.refresh()
        val section = Section("sid/source/example-news", "source", "Example News", "examplenews", null, false)
        Section.refresh(section, false)
        await { section.hasItems() && !section.updating.get() }
        val context = FlipboardManager.instance.appContext
        val (paid1, paid2, paid3) = listOf("paid-1", "paid-2", "paid-3").map { section.findItemById(it)!! }

        assertEquals(AccessType.COUNTED, MeteringHelper.getAccessType(context, paid1))
        MeteringHelper.recordArticleRead(context, paid1)
        assertEquals(AccessType.FULL, MeteringHelper.getAccessType(context, paid1))
        assertEquals("2 of 2 free Example News articles read today", MeteringHelper.getMeteringFooter(context, paid2)!!.meterMessage)

        MeteringHelper.recordArticleRead(context, paid2)
        MeteringHelper.recordArticleRead(context, paid2)
        assertEquals(2, MeteringHelper.getItemsReadThisPeriod(context, "examplenews"))
        assertEquals(AccessType.NONE, MeteringHelper.getAccessType(context, paid3))
        // Items of services that don't meter are always read in full, and get no footer.
        val free = section.findItemById("link-1")!!
        assertEquals(AccessType.FULL, MeteringHelper.getAccessType(context, free))
        assertNull(MeteringHelper.getMeteringFooter(context, free))
    }
}
