/*
 * Runs the app's network layer under Robolectric against a local FlapServer whose port is picked
 * when the class loads and written into the settings for each test instance. Each test drives one
 * path: config and short-link round trips through FlapClient, the fallback when the stored base
 * URL is malformed, the pause gate on NetworkManager.client with its background-request exception,
 * and LoggingInterceptor leaving a response body readable.
 */
package flipboard.io

import android.content.Context
import android.os.Looper
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rx.Observable
import java.io.IOException

/** The network layer and FlapClient against the server stand-in, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    companion object {
        // One server for the class: the app's clients keep the base URL they were built with.
        private val server = FlapServer()
        /**
         * start(0) takes any free port; the returned port builds the base used for both URLs and
         * for every expected value below.
         */
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        // Runs for each test instance, so the malformed URL one test writes does not reach the
        // next; commit() writes synchronously, so the value is in place before any client reads
        // it.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
    }

    /**
     * Appends the path directly to base, so it must start with a slash, e.g. base +
     * "/v1/static/config.json".
     */
    private fun get(path: String) = Request.Builder().url(base + path).build()

    @Test
    fun configAndShortLinksComeFromTheServer() {
        // The first call starts the config load; the loop then polls every 50 ms, for at most 10
        // s, until the loaded value shows the local base.
        getConfigSetting()
        val end = System.currentTimeMillis() + 10000
        while (getConfigSetting().UsageV2Host != "$base/v1/usage" && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        assertEquals("$base/v1/usage", getConfigSetting().UsageV2Host)

        // shortenURL's result is fed straight to lengthenURL, which must return the original link;
        // toBlocking waits on each Observable.
        val short = FlapClient.client.shortenURL("http://news.example/story").toBlocking().single()
        assertEquals("http://news.example/story", FlapClient.lengthenURL(short.result).toBlocking().single().result)
    }

    @Test
    fun invalidBaseUrlFallsBackAndSaysSo() {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", "not a url").commit()

        // Built after the bad value is committed, so createRetrofitBuilder reads it; the base then
        // falls back and a toast tells the user.
        val retrofit = FlapClient.createRetrofitBuilder(NetworkManager.client).build()

        assertEquals("https://api.example/", retrofit.baseUrl().toString())
        assertEquals("Your custom base url configuration is invalid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pausedNetworkLetsOnlyBackgroundRequestsThrough() {
        NetworkManager.pauseNetwork()
        try {
            // While paused, a plain call must fail at once with an IOException carrying "Network
            // is paused"; reaching fail means the gate let it through.
            NetworkManager.client.newCall(get("/v1/static/config.json")).execute()
            fail("a request went out while paused")
        } catch (e: IOException) {
            assertEquals("Network is paused", e.message)
        }
        // The same call wrapped by allowBackgroundRequest must get past the pause and return 200;
        // the counter must be back at 0 afterwards, so the transformer releases its count once the
        // stream ends.
        val code = Observable.fromCallable { NetworkManager.client.newCall(get("/v1/static/config.json")).execute().code() }
                .compose(NetworkManager.allowBackgroundRequest<Int>("test")).toBlocking().single()
        assertEquals(200, code)
        assertEquals(0, NetworkManager.backgroundRequestCount.get())
        // Resumes so later tests in the same process are not blocked.
        NetworkManager.resumeNetwork()
    }

    @Test
    fun loggedResponseStillReachesItsCallerWhole() {
        // A copy of the shared client with LoggingInterceptor added, leaving the shared client
        // unchanged.
        val client = NetworkManager.client.newBuilder().addInterceptor(LoggingInterceptor).build()

        // Reading the whole body after the interceptor has logged it shows the content was not
        // consumed along the way.
        val body = client.newCall(get("/v1/static/config.json")).execute().body()!!.string()

        assertTrue(body.contains("UsageV2Host"))
        // Drains tasks queued on the main looper during the call.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
