/*
 * Robolectric tests of WebViewActivity and WebHelpActivity, with one FlapServer on a local port
 * behind the app's base and ad-server URLs. browser signs in as the sample reader, waits for the
 * magazine to reach the user, and opens the browser set to post into it. enter types into the URL
 * bar, presses Enter and returns the URL the WebView last loaded. helpPage opens the help page
 * served by the server, and client gives its FLWebViewClient, whose routing and interception hooks
 * the tests call directly. handles registers a package as an app that resolves a VIEW intent for a
 * URI.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.AdBlockHelper
import flipboard.io.NetworkManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.Download
import flipboard.util.FLWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import flipboard.util.AccountHelperTest.Companion.await

/** The web screens, opened by name as the start command does, with the server stand-in behind them. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        /**
         * The slash inside the magazine id is percent-encoded, as it is in the section remote ids
         * these tests use.
         */
        private const val magazineId = "flipboard/magazine%2F1001-weekend"
    }

    private val app = RuntimeEnvironment.getApplication()

    init {
        // Runs for each test instance before any screen is built, so both page and ad requests
        // reach the local server.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private fun signIn() {
        AccountHelperTest.signIn("sample_reader")
        // Sign-in loads the user's magazines asynchronously; the browser's post target needs this
        // one to be present.
        await { FlipboardManager.instance.user.getMagazine(magazineId) != null }
    }

    private fun browser(): WebViewActivity {
        signIn()
        // The "remoteId" extra names the magazine that Post adds the page to.
        return Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("remoteId", magazineId)).setup().get()
    }

    private fun enter(activity: WebViewActivity, text: String): String? {
        val urlBar = activity.findViewById<EditText>(R.id.urlText)
        urlBar.setText(text)
        // A full key press is sent, down and then up, as a hardware Enter does. A later check
        // shows the pair loads the page only once.
        urlBar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        urlBar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // Null when the WebView has loaded nothing, as happens for empty text.
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    private fun helpPage(): WebHelpActivity = Robolectric.buildActivity(WebHelpActivity::class.java,
            Intent(app, WebHelpActivity::class.java).putExtra("extra_help_url", "$base/v1/static/help.html")).setup().get()

    /**
     * The shadow exposes the client the activity installed on its WebView.
     */
    private fun client(activity: WebHelpActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).webViewClient as FLWebViewClient

    @Test
    fun browseLoadsAnAddressOrSearchesAndRevealsTheCaptionAndPost() {
        val activity = browser()
        val caption = activity.findViewById<View>(R.id.caption_layout)
        val post = activity.findViewById<View>(R.id.post)
        assertEquals(View.GONE, caption.visibility)
        assertFalse(post.isEnabled)
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.page_icon).drawable)
        // The reader's avatar is served.
        await { server.count("file:avatar-1001.png") > 0 }

        assertNull(enter(activity, ""))
        assertEquals("http://www.example.com/page", enter(activity, "www.example.com/page"))
        assertEquals(View.VISIBLE, caption.visibility)
        assertTrue(post.isEnabled)
        assertEquals("https://www.example.com/", enter(activity, "https://www.example.com/"))
        assertEquals("https://www.google.com/search?q=weekend%20lakes", enter(activity, "weekend lakes"))
        assertEquals("https://www.google.com/search?q=weekend%20lakes", activity.findViewById<EditText>(R.id.urlText).text.toString())

        // One Enter press (its key down and up) starts the page once.
        shadowOf(activity.findViewById<WebView>(R.id.webView)).performSuccessfulPageLoadClientCallbacks()
        // With logging on, each web request is logged under the "flip" tag, which the count below
        // reads.
        NetworkManager.log.enabled = true
        enter(activity, "www.example.com/lakes")
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one log line for the address, although both key events reached the bar.
        assertEquals(1, ShadowLog.getLogsForTag("flip").count { it.msg.endsWith("web request: http://www.example.com/lakes") })
    }

    @Test
    fun postPutsThePageWithItsCaptionIntoTheMagazineAndAnEmptyBarPostsNothing() {
        val empty = browser()
        empty.findViewById<View>(R.id.post).performClick()
        // The sleep and the idle give any asynchronous post time to run. None may reach the
        // server, and the screen stays open.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, server.count("compose"))
        assertFalse(empty.isFinishing)

        val activity = browser()
        enter(activity, "www.example.com/lakes")
        activity.findViewById<EditText>(R.id.caption_text).setText("For the weekend")
        activity.findViewById<View>(R.id.post).performClick()
        // The screen finishes once the post succeeds; the toast then names the target magazine.
        await { activity.isFinishing }
        assertEquals("Added to Weekend Travel", ShadowToast.getTextOfLatestToast())

        // Reads the magazine's feed back from the server; the newest item is the posted page.
        val item = FlapClient.client.updateFeed(magazineId, null, emptyMap()).toBlocking().first().items.first()
        assertEquals("http://www.example.com/lakes", item.sourceURL)
        assertEquals(1, server.count("compose"))
    }

    @Test
    fun helpPageLoadsWithASpinnerUntilDoneAndItsMenuItemOpensTheHelpDesk() {
        val activity = helpPage()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val spinner: ProgressBar = activity.findViewById<FLToolbar>(R.id.toolbar).loadingIndicator
        assertEquals("$base/v1/static/help.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertNotNull(activity.actionBar)
        // The shadow WebView only records loads, so the test calls onPageFinished itself; that
        // hides the toolbar spinner.
        client(activity).onPageFinished(webView, "$base/v1/static/help.html")
        assertEquals(View.GONE, spinner.visibility)

        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        // The option with id 1 is Help. Clicking it logs under the "Helpshift" tag with the
        // activity's class name.
        assertEquals("Help", menu.findItem(1).title.toString())
        shadowOf(activity).clickMenuItem(1)
        assertTrue(ShadowLog.getLogsForTag("Helpshift").any { it.msg.contains(WebHelpActivity::class.java.name) })
    }

    private fun handles(packageName: String, uri: String) {
        // Each registered app gets an activity named "<package>.Main".
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info)
    }

    @Test
    fun linksGoToTheAppMailMarketVideoOrAppsAndTheRestStayInTheWebView() {
        val activity = helpPage()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = client(activity)
        // Pairs whether the client took the URL with the next started activity, null if none.
        // nextStartedActivity consumes the intent, so each route sees only its own start.
        fun route(url: String): Pair<Boolean, Intent?> = client.shouldOverrideUrlLoading(webView, url) to shadowOf(app).nextStartedActivity

        // The section id is percent-decoded into the extra, and the query's "from" becomes the
        // nav-from extra.
        val section = route("flipboard://showSection/sid%2Ftopic%2Fscience?from=briefing")
        assertTrue(section.first)
        assertEquals("sid/topic/science", section.second!!.getStringExtra("extra_section_id"))
        assertEquals("briefing", section.second!!.getStringExtra("extra_nav_from"))

        // With no mail app registered, the client takes the link, starts nothing and shows the
        // no_email_client toast.
        assertEquals(true to null, route("mailto:reader@mail.example"))
        assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast())

        handles("com.market", "market://details?id=flipboard.app")
        // A market link starts a VIEW intent once an app handles it. An ftp link with no handler
        // is taken, but nothing starts.
        assertEquals("market://details?id=flipboard.app", route("market://details?id=flipboard.app").second!!.dataString)
        assertEquals(true to null, route("ftp://files.example/a"))

        // YouTube watch links open the app's own VideoActivity.
        val video = route("https://www.youtube.com/watch?v=abc")
        assertEquals(VideoActivity::class.java.name, video.second!!.component!!.className)

        // With both com.browser and com.maps registered for the maps URL, the started intent names
        // com.maps.
        handles("com.browser", "http://www.example.com/")
        handles("com.browser", "https://maps.example/place")
        handles("com.maps", "https://maps.example/place")
        assertEquals("com.maps", route("https://maps.example/place").second!!.`package`)
        // A URL that no app is registered for stays in the WebView: false, with nothing started.
        assertEquals(false to null, route("https://www.example.com/news"))
    }

    @Test
    fun blockedHostsGetAnEmptyAnswerAndOfflineTheCachedCopyIsServed() {
        // The config arrives asynchronously; blocking needs its block-list URL.
        await { getConfigSetting().AdBlockListUrl != null }
        // As ConfigUpdatedAction does with each config the app gets.
        AdBlockHelper.watchFile(getConfigSetting())
        // The list loads in the background; ads.example shows that it has.
        await { AdBlockHelper.shouldBlock("ads.example") }
        val activity = helpPage()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = client(activity)
        assertTrue(client.adBlockEnabled)

        // A subdomain of a blocked host is blocked too, with an empty text/plain answer. A null
        // result for the server's own page leaves the WebView to load it normally.
        val blocked = client.shouldInterceptRequest(webView, "http://banner.ads.example/ad.js")!!
        assertEquals("text/plain", blocked.mimeType)
        assertEquals(0, blocked.data.available())
        assertNull(client.shouldInterceptRequest(webView, "$base/v1/static/help.html"))

        // Fetches the privacy page while online so that a cached copy exists, then goes offline.
        Download.get("$base/v1/static/privacy.html").toBlocking().first()
        NetworkManager.updateConnectionState(false, false, false)
        // Baselines: serving offline must add exactly one cache hit and send no new request for
        // the file.
        val hits = ItemUtil.otherCacheHits.get()
        val fetched = server.count("file:privacy.html")
        val cached = client.shouldInterceptRequest(webView, "$base/v1/static/privacy.html")!!
        assertEquals("text/html", cached.mimeType)
        // The body is the cached copy as the server sent it, read as UTF-8.
        assertEquals("<html><body><h1>Privacy policy</h1></body></html>", cached.data.readBytes().toString(Charsets.UTF_8))
        assertEquals(hits + 1, ItemUtil.otherCacheHits.get())
        assertEquals(fetched, server.count("file:privacy.html"))
    }
}
