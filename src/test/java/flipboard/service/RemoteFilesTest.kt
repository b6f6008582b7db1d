/*
 * Exercises the remote watched files that FlipboardManager fetches from the local server: a plain
 * watched file, config.json with its ad-block list, services.json and dynamicStrings.json. Files
 * are fetched when the connection comes up, on refreshWatchedFiles and on a locale change, and
 * passed to their observers; the tests read the results through ServicesManager, getConfigSetting,
 * AdBlockHelper and dynamicStrings. The server is shared by the class, while the init block runs
 * per test, resetting the locale to en_US and reconnecting, so each test starts with the files
 * loaded again.
 */
package flipboard.service

import android.content.Intent
import android.os.Looper
import flipboard.io.AdBlockHelper
import flipboard.io.NetworkManager
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import flipboard.util.AccountHelperTest.Companion.await

/** The app's remote files (config, services, server strings) from the server stand-in, kept and watched. */
@RunWith(RobolectricTestRunner::class)
class RemoteFilesTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val manager = FlipboardManager.instance

    init {
        // Tests below change the default locale, and the dynamic strings depend on it, so each
        // test resets it.
        Locale.setDefault(Locale.US)
        manager.settingsPreferences.edit().putString("server_baseurl", base).commit()
        // A new connection: the app fetches its watched files.
        NetworkManager.updateConnectionState(false, false, true)
        NetworkManager.updateConnectionState(true, false, true)
    }

    private class Loads : RemoteWatchedFile.Observer {
        /**
         * A thread-safe list, since loads may arrive off the test thread.
         */
        val loads = CopyOnWriteArrayList<Pair<String, Boolean>>()
        override fun onFileLoaded(name: String, data: ByteArray, modified: Boolean) {
            // Keeps the content as text with the modified flag, so tests can compare pairs.
            loads.add(String(data) to modified)
        }

        override fun onError(msg: String) {}
        override fun onMaintenanceError(msg: String) {}
    }

    @Test
    fun watchedFileIsKeptAndLoadedAgainOnlyWhenTheServerChangesIt() {
        server.setFile("watched.json", "{\"feeds\":[]}")
        val observer = Loads()
        val file = manager.watchRemoteFile("watched.json", observer)
        val updates = CopyOnWriteArrayList<RemoteWatchedFile>()
        file.observeUpdates().subscribe { updates.add(it) }
        await { observer.loads.isNotEmpty() }
        assertEquals("{\"feeds\":[]}" to true, observer.loads[0])

        // Unchanged: the server answers the kept copy's ETag with a 304; observers are not told again.
        manager.refreshWatchedFiles()
        // The update stream still emits for the unchanged fetch.
        await { updates.size == 2 }
        assertEquals(1, observer.loads.size)

        server.setFile("watched.json", "{\"feeds\":[{\"title\":\"Robots\"}]}")
        manager.refreshWatchedFiles()
        await { observer.loads.size == 2 && updates.size == 3 }
        assertEquals("{\"feeds\":[{\"title\":\"Robots\"}]}" to true, observer.loads[1])
        // readBytes returns the kept copy, which now holds the new content.
        assertEquals("{\"feeds\":[{\"title\":\"Robots\"}]}", String(file.readBytes()))

        // A later observer is handed the kept copy at once.
        val later = Loads()
        manager.watchRemoteFile("watched.json", later)
        // No await: the kept copy reaches the new observer during the call, flagged as not
        // modified.
        assertEquals(listOf("{\"feeds\":[{\"title\":\"Robots\"}]}" to false), later.loads)
    }

    @Test
    fun newConfigIsAppliedPushDefaultsForRegisteredUsersAndTheAdBlockList() {
        val posted = CopyOnWriteArrayList<Any>()
        FlipboardManager.rxBus.events().subscribe { posted.add(it) }
        // User 7 with a flipboard account: the push default below is written under this user's id.
        manager.switchUser(User("7").apply { addAccount(Account("flipboard", "7")) })
        server.setFile("adblock.txt", "ads.example.net\ntracker.example.org")
        server.setFile("config.json", "{\"MagazineFetchInterval\": 5, \"BlockAdsInWebViews\": true, " +
                "\"AdBlockListUrl\": \"$base/v1/static/adblock.txt\"}")

        manager.refreshWatchedFiles()
        await { getConfigSetting().MagazineFetchInterval == 5L }
        // The list names ads.example.net, and a subdomain of it is blocked too.
        await { AdBlockHelper.shouldBlock("cdn.ads.example.net") }
        assertFalse(AdBlockHelper.shouldBlock("news.example.com"))
        // Push is on by default for user 7, and no key is written for user 0.
        assertTrue(manager.settingsPreferences.getBoolean("push_notifications_7", false))
        assertFalse(manager.settingsPreferences.contains("push_notifications_0"))
        // The new ConfigSetting is also posted on rxBus.
        assertTrue(posted.any { it is ConfigSetting && it.MagazineFetchInterval == 5L })

        // The host list is a watched file too.
        server.setFile("adblock.txt", "beacons.example.com")
        manager.refreshWatchedFiles()
        await { AdBlockHelper.shouldBlock("eu.beacons.example.com") }
        // The new list replaces the old one, so the first host is no longer blocked.
        assertFalse(AdBlockHelper.shouldBlock("cdn.ads.example.net"))
    }

    @Test
    fun servicesByIdDomainAndReadLaterAreReloadedWhenServicesJsonChanges() {
        await { ServicesManager.getServicesById().containsKey("twitter") }
        // The map's keys keep this order.
        assertEquals(listOf("flipboard", "twitter", "youtube", "examplenews", "pocket"), ServicesManager.getServicesById().keys.toList())
        assertEquals("twitter", ServicesManager.getServicesByDomain()["t.co"]?.id)
        assertEquals("youtube", ServicesManager.getServicesByDomain()["youtu.be"]?.id)
        assertEquals(listOf("pocket"), ServicesManager.getReadLaterServices().map { it.id })
        assertTrue(ServicesManager.getServicesById().getValue("twitter").fromServer)

        server.setFile("services.json", "{\"services\": [{\"id\": \"flickr\", \"contentDomainURLs\": [\"flickr.com\"]}]}")
        manager.refreshWatchedFiles()
        await { ServicesManager.getServicesById().keys == setOf("flickr") }
        assertEquals("flickr", ServicesManager.getServicesByDomain()["flickr.com"]?.id)
        // The maps and the read-later list are replaced, not merged, so twitter and pocket are
        // gone.
        assertEquals(emptyList<ConfigService>(), ServicesManager.getReadLaterServices())
    }

    @Test
    fun serverStringsFollowTheLocaleExactThenItsAlternativeThenEnglish() {
        // From the start: en_US is not in the file, its alternative "en" is.
        await { manager.dynamicStrings?.get("welcome_title") == "Welcome" }
        val data = manager.getRemoteWatchedFile("dynamicStrings.json").readBytes()

        for ((locale, title) in listOf(Locale.UK to "Welcome, UK edition", Locale.CANADA_FRENCH to "Bienvenue",
                Locale("zh", "HK") to "歡迎使用", Locale.GERMANY to "Welcome")) {
            Locale.setDefault(locale)
            // Called directly with modified true, so the strings are picked again for each locale
            // and its copy written.
            DynamicStringsObserver().onFileLoaded("dynamicStrings.json", data, true)
            // de_DE has no entry of its own and no alternative, so it falls to English.
            assertEquals(title, manager.dynamicStrings?.get("welcome_title"))
        }

        // An unchanged file is read from the locale's own copy, once it is written.
        val cached = java.io.File(manager.getRemoteWatchedFile("dynamicStrings.json").localFile().path + "de_DE")
        await { cached.exists() }
        DynamicStringsObserver().onFileLoaded("dynamicStrings.json", "{}".toByteArray(), false)
        // Unmodified data is ignored: the {} passed in yields nothing, and the title comes from
        // the de_DE copy.
        assertEquals("Welcome", manager.dynamicStrings?.get("welcome_title"))
    }

    @Test
    fun localeChangeClearsTheStringsAndLoadsTheWatchedFilesAgain() {
        await { manager.dynamicStrings?.get("welcome_title") == "Welcome" }
        val posted = CopyOnWriteArrayList<Any>()
        FlipboardManager.rxBus.events().subscribe { posted.add(it) }
        val configRequests = server.count("file:config.json")

        Locale.setDefault(Locale.FRANCE)
        // Broadcast receivers run on the main looper, hence the idle before checking rxBus.
        manager.appContext.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posted.isNotEmpty())

        // Every watched file is fetched whole again, so the strings of the new locale load.
        await { manager.dynamicStrings?.get("welcome_title") == "Bienvenue" }
        await { server.count("file:config.json") > configRequests }
    }

    @Test
    fun newConnectionRefreshesTheWatchedFiles() {
        await { manager.dynamicStrings != null }
        val requests = server.count("file:dynamicStrings.json")

        NetworkManager.updateConnectionState(false, false, true)
        // Going offline fetches nothing.
        assertEquals(requests, server.count("file:dynamicStrings.json"))
        NetworkManager.updateConnectionState(true, false, true)
        await { server.count("file:dynamicStrings.json") > requests }
    }
}
