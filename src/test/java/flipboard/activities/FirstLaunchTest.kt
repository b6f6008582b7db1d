/*
 * Robolectric tests of a new install against a local FlapServer: the first-launch cover screen and
 * its topic picker, the order in which the first sections are built, the failure and retry
 * dialogs, the start-up dialogs, the onboarding state pref and the daily reminder. Each test
 * starts from cleared settings and waits until the server's config has loaded. Work runs on
 * background threads and the main looper, so each check waits through waitFor. Tests that change
 * the server's files or mode put them back in finally blocks, because one server is shared by the
 * whole class.
 */
package flipboard.activities

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.notifications.BuildFlipboardNotification
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import flipboard.util.OnboardingTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** A new install: the first-launch screen, the first table of contents from the server stand-in, the start-up dialogs and the reminder. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    /**
     * One server per class on the port start(0) returns; all tests share it.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = FlipboardManager.instance

    init {
        // A new install: the settings of an earlier test are gone.
        manager.settingsPreferences.edit().clear().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
        // The config's reminder maximum reading 2 marks that the config from this server has
        // loaded; the reminder test relies on that maximum.
        waitFor { getConfigSetting().FirstRunNotificationMaxTimes == 2 }
    }

    /**
     * Polls the condition every 50 ms for up to 10 s, idling the main looper each round so posted
     * work runs; the final assert turns a timeout into a failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(condition())
    }

    /**
     * Builds the cover screen from a plain intent by default, or from the intent another activity
     * started.
     */
    private fun cover(intent: Intent = Intent(app, FirstLaunchCoverActivity::class.java)) =
            Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, intent).setup()

    private fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun newInstallPicksTopicsOnTheCoverAndEntersTheAppWithItsFirstSections() {
        // Goes through the launcher intent; on a first launch LaunchActivity starts the cover
        // screen, which is then built from that started intent.
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val cover = cover(shadowOf(app).nextStartedActivity).get()
        val topics = cover.findViewById<LinearLayout>(R.id.first_launch_topics)
        // This server's config gives two topic rows, with Technology at index 1.
        waitFor { topics.childCount == 2 }
        assertEquals("Technology", (topics.getChildAt(1) as CheckBox).text)

        // Picked offline, the topic stays picked when going online fetches the config again.
        NetworkManager.updateConnectionState(false, true, false)
        // Keeps the view itself: fetching the config again rebuilds the rows, so a new view at
        // index 1 shows the rebuild happened.
        val picked = topics.getChildAt(1)
        picked.performClick()
        NetworkManager.updateConnectionState(true, false, true)
        waitFor { topics.getChildAt(1) !== picked }
        assertTrue((topics.getChildAt(1) as CheckBox).isChecked)

        // The first sections update one after another: none has started when cover stories ends.
        var startedBeside: Boolean? = null
        // Records once, at the first END_UPDATE of cover stories after the user has sections,
        // whether any of them was updating or already had items; it stays null if that never
        // happens.
        manager.user.coverStoriesSection.addObserver { _, message, _ ->
            if (message == Section.Message.END_UPDATE && manager.user.sections.isNotEmpty() && startedBeside == null)
                startedBeside = manager.user.sections.any { it.updating.get() || it.hasItems() }
        }
        // The number of cover-stories feed requests so far, so a later request can be told apart.
        val coverStories = server.count("updateFeed:" + Section.COVER_STORIES_ID)
        cover.findViewById<View>(R.id.first_launch_continue).performClick()

        // Going on shows a progress dialog at once; it closes when the sections are done.
        val pleaseWait = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(pleaseWait.isShowing)
        waitFor { cover.isFinishing && !pleaseWait.isShowing }
        assertEquals(LaunchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(manager.isFirstLaunch())
        // Onboarding state 2 after going on from the cover; a new install reads 1, as the pref
        // test shows.
        assertEquals(2, OnboardingTracker.onboardingState)
        // The section for this device model at index 0, the picked topic, then the picker's other default.
        assertEquals(listOf("sid/source/daily-tech-news", "sid/topic/technology", "sid/topic/science"), manager.user.sections.map { it.sectionId })
        assertTrue(manager.user.sections.all { it.hasItems() })
        // Cover stories is fetched with them.
        waitFor { server.count("updateFeed:" + Section.COVER_STORIES_ID) > coverStories && manager.user.coverStoriesSection.hasItems() }
        // Comparing with false also fails on null, so the observer must have fired.
        assertEquals(false, startedBeside)
    }

    @Test
    fun aSectionOfAServiceTheUserHasGoesInAmongTheFirstSections() {
        // The user holds an account for the service added to the defaults below.
        manager.user.addAccount(Account("twitter", "tw-1"))
        // Reads the served firstLaunch.json, appends a default section of type service, and serves
        // the changed copy; finally serves the original again.
        val original = URL("$base/v1/static/firstLaunch.json").readText()
        val config = JsonParser.parseString(original).asJsonObject
        config.getAsJsonArray("TopicPickerDefaultSections").add(JsonParser.parseString("""{"remoteid": "twitter", "title": "Twitter", "feedType": "service"}"""))
        server.setFile("firstLaunch.json", config.toString())
        try {
            val file = manager.getRemoteWatchedFile("firstLaunch.json")
            // Invalidating the watched file makes it fetch again; the wait ends once the new
            // content is in.
            file.invalidate()
            waitFor { String(file.readBytes()).contains("twitter") }
            val cover = cover().get()
            val topics = cover.findViewById<LinearLayout>(R.id.first_launch_topics)
            // The added default gives a third topic row.
            waitFor { topics.childCount == 3 }
            topics.getChildAt(1).performClick()
            cover.findViewById<View>(R.id.first_launch_continue).performClick()
            waitFor { cover.isFinishing }
            // The service's section follows the first two.
            assertEquals(listOf("sid/source/daily-tech-news", "sid/topic/technology", "sid/topic/science", "twitter"), manager.user.sections.map { it.sectionId })
        } finally {
            server.setFile("firstLaunch.json", original)
        }
    }

    /**
     * With maintenance on, building the sections fails; each attempt shows its own progress
     * dialog, then the failure alert.
     */
    @Test
    fun aRetryAfterTheSectionsFailedToLoadBuildsThemAgainOnTheSameScreen() {
        val cover = cover().get()
        // All progress dialogs shown so far; each attempt adds one, which is how the tries are
        // counted.
        val pleaseWaits = { ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>() }
        val failedMessage = app.getString(R.string.failed_sections_dialog_message)
        server.setMaintenance(true)
        try {
            cover.findViewById<View>(R.id.first_launch_continue).performClick()
            // The first attempt's dialog has closed and the failure alert is up.
            waitFor { pleaseWaits().size == 1 && !pleaseWaits()[0].isShowing }
            assertEquals(failedMessage, shadowOf(latestAlert()).message)
            // A retry that fails again says so on the same screen.
            latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            waitFor { pleaseWaits().size == 2 && !pleaseWaits()[1].isShowing }
            assertFalse(cover.isFinishing)
            assertEquals(failedMessage, shadowOf(latestAlert()).message)
        } finally {
            server.setMaintenance(false)
        }
        // The next one goes into the app.
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Maintenance is off, so the third attempt finishes the cover and starts LaunchActivity.
        waitFor { cover.isFinishing }
        assertEquals(LaunchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun startupDialogsShowInTurnAndSkipGoesOnWithoutPicking() {
        // With extra_show_invite_dialog the accounts_required alert shows, and the screen removes
        // the extra from its intent.
        val invited = cover(Intent(app, FirstLaunchCoverActivity::class.java).putExtra("extra_show_invite_dialog", true)).get()
        assertEquals(app.getString(R.string.accounts_required), shadowOf(latestAlert()).title)
        assertFalse(invited.intent.hasExtra("extra_show_invite_dialog"))
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(latestAlert().isShowing)

        // The smartlink pref makes the next cover show the sign-in alert, and the screen removes
        // the pref.
        manager.settingsPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", true).commit()
        val cover = cover().get()
        assertEquals(app.getString(R.string.smartlink_sign_in_title), shadowOf(latestAlert()).title)
        assertFalse(manager.settingsPreferences.contains("show_firstlaunch_smartlink_message"))

        // Offline, going on shows the table of contents' error dialog and stays.
        NetworkManager.updateConnectionState(false, true, false)
        val skip = cover.findViewById<TextView>(R.id.first_launch_skip)
        assertEquals("Not sure yet? Skip", skip.text.toString())
        skip.performClick()
        assertEquals(app.getString(R.string.no_network_connection), shadowOf(latestAlert()).message)
        assertFalse(cover.isFinishing)

        NetworkManager.updateConnectionState(true, false, true)
        // Online again, skip goes on without any topic picked.
        skip.performClick()
        waitFor { cover.isFinishing }
        // The picker's defaults were added first; the device model's section follows them.
        assertEquals(listOf("sid/topic/science", "sid/topic/technology", "sid/source/daily-tech-news"), manager.user.sections.map { it.sectionId })
    }

    @Test
    fun onboardingStateIsKeptInItsPrefAndCleared() {
        // A new install reads 1 with no pref set.
        assertEquals(1, OnboardingTracker.onboardingState)
        // Setting 0 does not keep 0: the state reads back 1 and the pref holds 1.
        OnboardingTracker.onboardingState = 0
        assertEquals(1, OnboardingTracker.onboardingState)
        assertEquals(1, manager.settingsPreferences.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", -1))
        OnboardingTracker.onboardingState = 3
        assertEquals(3, OnboardingTracker.onboardingState)
        // Clearing removes the pref, and the state reads 1 again.
        OnboardingTracker.clearOnboardingState()
        assertFalse(manager.settingsPreferences.contains("flipboard.app.PREF_KEY_ONBOARDING_STATE"))
        assertEquals(1, OnboardingTracker.onboardingState)
    }

    @Test
    fun reminderIsScheduledShowsUpToItsMaximumAndIsCancelledOnceTheFirstLaunchIsOver() {
        val controller = cover()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Opening the cover schedules one repeating alarm; its interval is one day, 24 × 60 × 60 ×
        // 1000 = 86400000 ms.
        waitFor { alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms[0]
        assertEquals(86400000L, alarm.interval)
        // The intent the alarm would broadcast, sent by hand to the receiver below.
        val fired = shadowOf(alarm.operation).savedIntent
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The app goes to the background.
        controller.pause().stop()
        // Robolectric's ActivityManager then lists this process at cached importance.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
                ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))

        // Two rounds match the config's maximum of 2; each raises the shown count by one, and one
        // notification is showing after each.
        for (expected in 1..2) {
            FirstLaunchReminderReceiver().onReceive(app, fired)
            waitFor { manager.settingsPreferences.getInt("pref_times_first_launch_reminder_shown", 0) == expected }
            assertEquals(1, notifications.size())
        }
        // Over the maximum, no reminder shows and the alarm goes.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        FirstLaunchReminderReceiver().onReceive(app, fired)
        waitFor { alarms.scheduledAlarms.isEmpty() }
        assertEquals(0, notifications.size())

        // A tap on the reminder opens the app, which passes its extra on to the first-launch screen.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(app, LaunchActivity::class.java).putExtra(BuildFlipboardNotification.EXTRA_FROM_REMINDER, true)).setup()
        // The cover built from the intent LaunchActivity started; activityName records that the
        // reminder opened the app.
        val reopened = cover(shadowOf(app).nextStartedActivity)
        assertEquals("reminder_notification", FlipboardManager.activityName)
        // The reopened cover schedules the alarm again.
        waitFor { alarms.scheduledAlarms.size == 1 }
        // A reminder is shown so that ending the first launch can be seen to remove it.
        BuildFlipboardNotification().show(app)

        // Ending the first launch and destroying the screen leave no alarm and no notification.
        manager.clearFirstLaunch()
        reopened.pause().stop().destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, notifications.size())
    }
}
