/*
 * Acts as an outside app talking to the remote service: it binds MessengerService, sends Messages
 * whose replies reach a main-looper Handler that collects their Bundles, and reads the feed-items
 * and user content providers. A local FlapServer supplies sections, the feeds file and login; for
 * each test instance its port goes into the settings and the connection is marked as up. The
 * service handles messages on the main looper, so every send drains that looper, and update() then
 * waits until a new reply arrives. Tests that pause the network or drop the connection set it back
 * at their end.
 */
package flipboard.remoteservice

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import flipboard.util.FLWebViewClient
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** Another app (the data library) binds the service, asks for section updates and reads the providers, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled in arrival order by the client Handler; update() compares its size before and after
     * sending to find its own reply.
     */
    private val replies = ArrayList<Bundle>()
    /**
     * Replies are delivered on the main looper, so they only appear once that looper is idled.
     */
    private val client = Messenger(Handler(Looper.getMainLooper()) { msg -> replies.add(msg.data); true })
    /**
     * Set by bindAndRegister; calling send() before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var service: Messenger

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /** Binds the service as another app does and registers with it. */
    private fun bindAndRegister() {
        // Calls onBind directly on a service that Robolectric created, without going through
        // bindService, to get its binder.
        service = Messenger(Robolectric.setupService(MessengerService::class.java).onBind(Intent()))
        // The package name sent here is also the name the server counts fetches under, as
        // "library:com.example.reader".
        send(1, Bundle().apply { putString("AppPackageName", "com.example.reader"); putString("LibraryVersion", "1.2") })
    }

    private fun send(what: Int, data: Bundle) {
        // replyTo is set on every message so the service can answer through the client Messenger.
        service.send(Message.obtain(null, what).also { it.replyTo = client; it.data = data })
        // Idling runs the service handler, and any reply it posts, before send returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun update(category: String, type: String, country: String = "US", pageKey: String? = null): Bundle {
        // The size is taken before sending, so a reply already in the list is not mistaken for
        // this one.
        val count = replies.size
        send(3, Bundle().apply {
            putString("token", "t-1"); putString("categoryId", category); putString("contentType", type)
            // A null pageKey still puts the key, with a null value, which asks for the first page.
            putString("language", "en"); putString("country", country); putString("pageKey", pageKey)
        })
        // The reply can come after network work off the main thread, so the test waits for it
        // instead of reading at once.
        await { replies.size > count }
        return replies.last()
    }

    private fun query(category: String, type: String): List<Map<String, String?>> {
        // selectionArgs give category, language, country and content type in that order;
        // projection, selection and sort order are null.
        val cursor = app.contentResolver.query(Uri.parse("content://flipboard.remoteservice.feeds/feeditems"), null, null,
                arrayOf(category, "en", "US", type), null)!!
        // Turns each row into a column-name-to-string map until moveToNext is false; use closes
        // the cursor even if a read throws.
        return cursor.use { c -> generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList() }
    }

    @Test
    fun registeringResumesTheNetworkAndAnUpdateFetchesTheSectionForTheApp() {
        // Paused before registering so the check after it shows that registering resumes the
        // network.
        NetworkManager.pauseNetwork()
        bindAndRegister()
        assertFalse(NetworkManager.isPaused)
        // Baseline fetch count for this app's package, so only the fetch the update causes is
        // measured.
        val fetches = server.count("library:com.example.reader")

        val reply = update("technology", "TEXT")

        // The reply key joins category, country and content type with underscores: technology, US
        // and TEXT give technology_US_TEXT.
        assertEquals("technology_US_TEXT", reply.getString("responseKey"))
        assertTrue(reply.getBoolean("result"))
        assertEquals(fetches + 1, server.count("library:com.example.reader"))
        // The fetched section must be among the user's sections, flagged as a library section in
        // its meta2.
        val section = FlipboardManager.instance.user.findSection("sid/topic/technology")!!
        assertTrue(section.meta2.librarySection)
        // Answered, the request is not answered again when its timeout comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, replies.size)

        // The last client gone while the app is in the background: the network pauses again.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
                ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
        send(2, Bundle())
        assertTrue(NetworkManager.isPaused)
        // Resumed so the pause does not carry into later tests.
        NetworkManager.resumeNetwork()
    }

    @Test
    fun theFeedItemsProviderGivesTheFetchedItemsOfTheTypeAndTheNextPageByItsKey() {
        bindAndRegister()
        // Both content types of one category are fetched before either is queried, so each query
        // must return only items of its own type.
        assertTrue(update("technology", "TEXT").getBoolean("result"))
        assertTrue(update("technology", "AUDIO").getBoolean("result"))

        val text = query("technology", "TEXT")
        assertEquals(listOf("tech-1", "tech-2"), text.map { it["_id"] })
        assertEquals("Battery life is the headline.", text[0]["text"])
        // Audio: an item without a URL of its own plays its first inline item; one without any is left out.
        val audio = query("technology", "AUDIO")
        assertEquals(listOf("pod-1", "pod-2-part-1"), audio.map { it["_id"] })
        // Every column is read as a string, so time comes back as "1700000000" and the missing
        // text as null; pagekey holds the key of the next page.
        assertEquals(mapOf("_id" to "pod-1", "title" to "Episode 1: small chips", "text" to null, "author" to "Tech Talk", "type" to "AUDIO",
                "sourceurl" to "$base/articles/pod-1", "pagekey" to "3", "time" to "1700000000"), audio[0])

        // The page key "3" from the first page fetches the next one, whose item is appended after
        // the earlier items without replacing them.
        assertTrue(update("technology", "AUDIO", pageKey = "3").getBoolean("result"))
        assertEquals(listOf("pod-1", "pod-2-part-1", "pod-4"), query("technology", "AUDIO").map { it["_id"] })
        // The item of the last page has no pagekey, so no further page is offered.
        assertNull(query("technology", "AUDIO")[2]["pagekey"])

        val resolver = app.contentResolver
        // The collection URI gives the dir MIME type; a URI ending in an id gives the item type.
        assertEquals("vnd.android.cursor.dir/vnd.flipboard.feeditems", resolver.getType(Uri.parse("content://flipboard.remoteservice.feeds/feeditems")))
        assertEquals("vnd.android.cursor.item/vnd.flipboard.feeditems", resolver.getType(Uri.parse("content://flipboard.remoteservice.feeds/feeditems/7")))
    }

    @Test
    fun anUpdateFailsForAnUnknownCategoryOrContentTypeAndWithoutAConnection() {
        bindAndRegister()
        // A failing update still gets a reply, with the reason in errorMessage.
        assertEquals("INVALID_ARGUMENTS", update("gardening", "TEXT").getString("errorMessage"))
        assertEquals("INVALID_ARGUMENTS", update("technology", "VIDEO").getString("errorMessage"))

        // With every state flag false, the update is refused as NO_NETWORK_CONNECTIVITY; the next
        // line restores the values set in init.
        NetworkManager.updateConnectionState(false, false, false)
        assertEquals("NO_NETWORK_CONNECTIVITY", update("technology", "TEXT").getString("errorMessage"))
        NetworkManager.updateConnectionState(true, false, true)
    }

    @Test
    fun anUpdateTimesOutWhenTheFeedsFileDoesNotCome() {
        bindAndRegister()
        // Waits for the first download of the feeds file after registering, so afterwards only a
        // refetch can be missing.
        await { FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json").localFile().exists() }

        // Paused, the feeds file is not fetched again; after the configured 30 s the app is told so.
        NetworkManager.pauseNetwork()
        // Sent with send() and not update(), since no reply is expected before the timeout; it has
        // no token or pageKey.
        send(3, Bundle().apply { putString("categoryId", "technology"); putString("contentType", "TEXT"); putString("language", "en"); putString("country", "US") })
        // A real sleep gives background threads time to start before main looper time is advanced.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Exactly one reply arrives, the timeout, with result false.
        assertEquals(1, replies.size)
        assertFalse(replies[0].getBoolean("result"))
        assertEquals("TIMEOUT", replies[0].getString("errorMessage"))
        NetworkManager.resumeNetwork()
    }

    @Test
    fun theUserProviderGivesTheSignedInUserAndNothingForAnAnonymousOne() {
        val uri = Uri.parse("content://flipboard.auth/user")
        // Before sign-in, the user provider's cursor has no rows.
        assertEquals(0, app.contentResolver.query(uri, null, null, null, null)!!.count)

        var done = false
        // Sign-in and then loadApiClients must both finish before the provider can fill every
        // column; each is awaited through a flag set in its callback.
        FlipboardManager.instance.loginFlipboard("sample_reader", "reader-pass", flipboard.toolbox.Observer { _, _, _ -> done = true })
        await { done }
        var tokens: Map<String, Any>? = null
        FlipboardManager.instance.loadApiClients(object : flipboard.service.Flap.TypedResultObserver<Map<String, Any>> {
            override fun onResult(result: Map<String, Any>) { tokens = result }
            override fun onError(message: String) {}
        })
        await { tokens != null }

        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            // Columns are compared by position as strings, including the tokens fetched above.
            assertEquals(listOf("sample_reader", "Sample Reader", "$base/v1/static/avatar-1001.png", "1", "1001", "access-1001-1", "refresh-1001-1", "1001"),
                    (0 until c.columnCount).map { c.getString(it) })
        }
    }

    @Test
    fun sectionIdsComeFromTheFeedsFileAndALibraryItemOpensInTheDetailScreen() {
        // Before the feeds file arrives, no section id can be found.
        assertNull(RemoteServiceUtil.getSectionId("technology", Locale.US, FLFeedItemContentProvider.ContentType.TEXT))
        await { FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json").localFile().exists() }
        assertEquals("sid/topic/technology", RemoteServiceUtil.getSectionId("technology", Locale.US, FLFeedItemContentProvider.ContentType.TEXT))
        assertEquals("sid/source/tech-podcast", RemoteServiceUtil.getSectionId("technology", Locale.US, FLFeedItemContentProvider.ContentType.AUDIO))
        // A locale without a country is looked up as "unknown".
        assertEquals("sid/topic/science", RemoteServiceUtil.getSectionId("science", Locale("en"), FLFeedItemContentProvider.ContentType.TEXT))
        // science is listed only under the country-less lookup, so Locale.US finds nothing.
        assertNull(RemoteServiceUtil.getSectionId("science", Locale.US, FLFeedItemContentProvider.ContentType.TEXT))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Returns true only after finding the section and starting an activity, whose intent
        // carries the item id, the section id and where the navigation came from.
        assertTrue(RemoteServiceUtil.handleLibraryUrl(activity, "technology", "en_US", "AUDIO", "pod-4"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("pod-4", intent.getStringExtra("extra_current_item"))
        assertEquals("sid/source/tech-podcast", intent.getStringExtra("extra_section_id"))
        assertEquals("flipboard_data_lib", intent.getStringExtra("extra_nav_from"))
        // With "en" or an unknown content type no section is found, so nothing opens and false is
        // returned.
        assertFalse(RemoteServiceUtil.handleLibraryUrl(activity, "technology", "en", "AUDIO", "pod-4"))
        assertFalse(RemoteServiceUtil.handleLibraryUrl(activity, "technology", "en_US", "VIDEO", "pod-4"))
    }

    @Test
    fun aShowLibraryItemLinkInAPageOpensThatItemOnTheDetailScreen() {
        await { FlipboardManager.instance.getRemoteWatchedFile("externalLibraryFeeds.json").localFile().exists() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = FLWebView(activity).also { it.webViewClient = FLWebViewClient(activity, null) }
        // Each call builds the same showLibraryItem link and changes only the locale.
        fun follow(locale: String) = page.webViewClient.shouldOverrideUrlLoading(page,
                "flipboard://showLibraryItem?category=technology&locale=$locale&contentType=TEXT&itemId=tech-2")

        // fr_FR has no feed entry, so no activity starts, whatever the return value.
        follow("fr_FR")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(follow("en_US"))
        // The intent the page started launches DetailActivity itself, so the item's title has to
        // be loaded from the server.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val title = detail.findViewById<TextView>(R.id.detail_title)
        // The title is filled asynchronously, so the test waits for non-empty text.
        await { title.text.isNotEmpty() }
        assertEquals("Why phones keep getting taller", title.text.toString())
    }
}
