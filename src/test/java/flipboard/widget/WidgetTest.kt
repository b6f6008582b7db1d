/*
 * Tests the widget manager and its medium and small providers on cover stories from a local
 * FlapServer, which serves both the feed and the ad base URLs. Before each test, init points
 * settings at the server, drops the shared manager, reroutes broadcasts and waits for the served
 * config to cap widget items at 3. Most tests call addWidgets, which creates one widget of each
 * size and waits until both show a title. waitFor idles the main looper between checks so that
 * posted work can run.
 */
package flipboard.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.usage.UsageManager
import flipboard.usage.FlipboardUsageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The home-screen widgets, added to Robolectric's AppWidgetManager after the app's start, on cover stories from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val coverStories = "updateFeed:" + Section.COVER_STORIES_ID

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
        // A new process: the manager of an earlier test is gone.
        FlipboardWidgetManager.instance = null
        deliverExplicitBroadcastsOnlyToTheirProvider(app)
        // The selection test expects exactly three items, the cap this config sets.
        waitFor { getConfigSetting().maxNumberWidgetItems == 3 }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Runs the main looper's queued work on each 50 ms round, for up to ten seconds. The
        // assert after the loop turns a timeout into a failure instead of a silent pass.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(condition())
    }

    /**
     * Gives null while the widget's view has no title view, as with the loading ProgressBar;
     * addWidgets uses this to tell loading from loaded.
     */
    private fun title(id: Int): String? = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_item_title)?.text?.toString()

    /** Adds a medium and a small widget and waits until both show an item. */
    private fun addWidgets(): IntArray {
        val ids = intArrayOf(widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_loading_medium),
                widgets.createWidget(FlipboardWidgetSmall::class.java, R.layout.widget_loading_small))
        // Right after creation, each widget shows its loading layout, whose root is a ProgressBar.
        assertTrue(widgets.getViewFor(ids[0]) is ProgressBar)
        assertTrue(widgets.getViewFor(ids[1]) is ProgressBar)
        waitFor { ids.all { title(it) != null } }
        return ids
    }

    @Test
    fun addedWidgetsShowLoadingThenTheSelectedCoverStories() {
        val ids = addWidgets()

        // Displayable, not NSFW, an image over 200 px (an album's by its first child), at most maxNumberWidgetItems.
        val selected = FlipboardWidgetManager.getInstance().widgetItems.map { it.item }
        // The ids are compared as a set, so their order is not checked; there are three, the cap
        // read in init.
        assertEquals(setOf("cover-1", "cover-6", "cover-9"), selected.map { it.id }.toSet())
        assertTrue(title(ids[0]) in selected.map { it.title })
        assertEquals(R.layout.widget_default_small, widgets.getViewFor(ids[1]).sourceLayoutResId)
    }

    @Test
    fun updateWidgetsRedrawsEachWidgetWithItsNextItemAndSavesTheCount() {
        val ids = addWidgets()
        val before = ids.map { title(it) }

        // updateWidgets reports 2 here, one for each widget added, and that count is then read
        // back from the widget_count pref.
        assertEquals(2, FlipboardWidgetManager.getInstance().updateWidgets())

        waitFor { ids.map { title(it) } != before }
        ids.forEach { assertNotEquals(before[ids.indexOf(it)], title(it)) }
        assertEquals(2, FlipboardWidgetManager.getPrefs(app).getInt("widget_count", -1))
    }

    @Test
    fun alarmRefreshesCoverStoriesInTheBackgroundAndRearmsAtTheInterval() {
        // This is set before the widgets are added: 900 seconds, which the alarm below shows as
        // 900_000 ms.
        FlipboardWidgetManager.getPrefs(app).edit().putInt("widget_updates", 900).commit()
        addWidgets()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(900_000L, alarms.peekNextScheduledAlarm()!!.interval)
        val fetches = server.count(coverStories)
        // With the network paused, the alarm's refresh must still reach the server.
        NetworkManager.pauseNetwork()

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)

        waitFor { server.count(coverStories) == fetches + 1 }
        assertTrue(FlipboardManager.instance.user.lastRefreshTime > 0)
        assertEquals(900_000L, alarms.peekNextScheduledAlarm()!!.interval)
        // The network is resumed only once no background request is in flight.
        waitFor { NetworkManager.backgroundRequestCount.get() == 0 }
        NetworkManager.resumeNetwork()
    }

    @Test
    fun afterBootTheAlarmWaitsOutTheRestOfTheIntervalOrRefreshesAtOnce() {
        val prefs = FlipboardWidgetManager.getPrefs(app)
        prefs.edit().putInt("widget_updates", 900).commit()
        addWidgets()
        // The last alarm update was 300 s ago and the interval is 900 s. Boot should arm the next
        // alarm for the remaining 600 s, checked within 5 s, and fetch nothing yet.
        prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 300_000).commit()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val fetches = server.count(coverStories)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(600_000.0, (alarm.triggerAtTime - SystemClock.elapsedRealtime()).toDouble(), 5_000.0)
        assertEquals(fetches, server.count(coverStories))

        // Now the whole 900 s have passed, so boot must refresh at once: one more cover stories
        // fetch.
        prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 900_000).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))

        waitFor { server.count(coverStories) == fetches + 1 }
        waitFor { NetworkManager.backgroundRequestCount.get() == 0 }
    }

    @Test
    fun tapOnAnItemIsTrackedAndOpensItOnTheDetailScreen() {
        val id = addWidgets()[0]
        // Finds the selected item the medium widget shows by matching its title.
        val item = FlipboardWidgetManager.getInstance().widgetItems.first { it.item.title == title(id) }.item

        // The usage queue, in the files folder of the test that first used the manager, and its lock, held so that an
        // upload on another thread can't take the tap's event before it is read.
        fun field(name: String) = UsageManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(FlipboardUsageManager)
        // The click, the wait for the started activity and the read of the queue file all happen
        // while the lock is held.
        val (opened, events) = synchronized(field("lock")) {
            widgets.getViewFor(id).findViewById<View>(R.id.widget_item).performClick()
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            shadowOf(app).nextStartedActivity to (field("cacheFile") as File).inputStream().use { FlipboardUsageManager.readValues(it) }
        }
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        // DetailActivity, built from the started intent alone, must show the item's title.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, opened).setup().get()
        assertEquals(item.title, detail.findViewById<TextView>(R.id.detail_title).text.toString())
        // The last event in the widget category is this tap; its data names the Medium type, the
        // item and the cover stories section.
        val tap = events.last { it.event_category.toString() == "widget" }
        assertEquals("tap", tap.event_action.toString())
        assertEquals("Medium", tap.event_data["type"])
        assertEquals(item.id, tap.event_data["item_id"])
        assertEquals(Section.COVER_STORIES_ID, tap.event_data["section_id"])
    }

    @Test
    fun anAlbumWhoseFirstPhotoHasNoImageIsJudgedByItsOwn() {
        val album = FeedItem("album").apply {
            id = "album-1"; title = "Bridges"; sourceURL = "$base/articles/album-1"
            image = Image("$base/images/cover-9.jpg").apply { original_width = 640 }
            // The album's only child is an image item with no image, while the album's own image
            // is 640 wide, over the 200 px mark.
            items = listOf(FeedItem("image"))
        }
        val manager = FlipboardWidgetManager.getInstance()

        manager.selectItems(Section("sid/topic/bridges", "topic", "Bridges", "flipboard", null, false).apply { items.add(album) })
        // The album is kept, judged by its own image, and widgetItems then holds only it.
        assertEquals(listOf("album-1"), manager.widgetItems.map { it.item.id })
    }

    @Test
    fun anIntervalInSecondsIsReadAsMillisEvenPastTheIntRange() {
        // 2,592,000 s is 2,592,000,000 ms, above Int.MAX_VALUE (2,147,483,647), so the interval
        // must be computed as a Long to match.
        FlipboardWidgetManager.getPrefs(app).edit().putInt("widget_updates", 2_592_000).commit()
        assertEquals(2_592_000_000L, FlipboardWidgetManager.getInstance().updateInterval)
    }
}

/**
 * Robolectric hands an explicit broadcast to every receiver whose filter takes its action; on a
 * device the system gives a provider's update to that provider only. Re-registered without a
 * filter, each provider gets just the broadcasts that name it.
 */
fun deliverExplicitBroadcastsOnlyToTheirProvider(app: Context) {
    // map and filterIsInstance build new lists, so unregistering inside forEach doesn't change the
    // list being walked. Only FlipboardWidget receivers are touched.
    shadowOf(app as android.app.Application).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<FlipboardWidget>().forEach {
        app.unregisterReceiver(it)
        // The empty filter has no action, so no implicit broadcast matches; only explicit
        // broadcasts that name the provider arrive.
        app.registerReceiver(it, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
    }
}
