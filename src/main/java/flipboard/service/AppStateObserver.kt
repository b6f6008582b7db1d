/*
 * Reacts to app-level backgrounded and foregrounded messages. On background it schedules a delayed
 * network pause, submits an exit usage event with the time spent, and flushes usage, ad-block and
 * session state. On foreground it resumes the network, posts the enter event to a background
 * thread, records the foreground time and refreshes user data. lastForegroundTime is written on
 * foreground and read on background, which links the two halves, so time spent covers one
 * foreground period.
 */
package flipboard.service

import android.app.Activity
import android.os.SystemClock
import android.text.format.DateUtils
import com.mattprecious.telescope.TelescopeLayout
import flipboard.activities.FlipboardActivity
import flipboard.io.AdBlockHelper
import flipboard.io.NetworkManager
import flipboard.io.NetworkTracker
import flipboard.io.UserDataCache
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.HappyUser
import flipboard.util.Load
import flipboard.util.Log
import rx.Observable
import java.util.concurrent.TimeUnit

object AppStateObserver : Observer<Any?, AppStateHelper.Message?, Activity?> {

    override fun notify(sender: Any?, msg: AppStateHelper.Message?, activity: Activity?) {
        if (msg == AppStateHelper.Message.BACKGROUNDED) {

            FlipboardManager.instance.crashInfo.breadcrumbs.add("bg")
            val flipboardManager = FlipboardManager.instance
            // The sending activity must be a FlipboardActivity; the cast throws for any other
            // activity or null. The pause delay, in seconds, comes from the Wi-Fi or non-Wi-Fi
            // config value, and AppBackgroundedAction pauses the network when it elapses.
            val activity = activity as FlipboardActivity

            // this is where we pause network activity after a pause delay
            Observable.timer(
                if (NetworkManager.isWifiConnected) getConfigSetting().PauseNetworkAfterBackgroundedDelayWifi else getConfigSetting().PauseNetworkAfterBackgroundedDelay,
                TimeUnit.SECONDS)
                .subscribe(AppBackgroundedAction)
            FlipboardActivity.log.debug("appBackground")

            val flAudioManager: FLAudioManager? = FlipboardManager.audioManager
            flAudioManager?.onAppBackgrounded()

            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
            // lastForegroundTime is set on every foreground, so this measures the time since the last
            // foreground. elapsedRealtime keeps counting in deep sleep.
            val timeSpentOnApp = SystemClock.elapsedRealtime() - FlipboardManager.lastForegroundTime
            // negative durations and durations of 12 hours or more are not reported
            if (timeSpentOnApp < 12 * DateUtils.HOUR_IN_MILLIS && timeSpentOnApp >= 0) {
                // Example: 30 minutes in the foreground gives 1,800,000 ms and is reported; 13
                // hours is dropped and tracked as an unwanted event instead.
                event.set(UsageEvent.CommonEventData.time_spent, timeSpentOnApp)
            } else {
                Log.mainLog.warn("time_spent on exit event is too high/low to be accurate")
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "invalid_time_spent_on_app_exit")
            }

            // make nav from the same as the activity we're exiting from
            event.set(UsageEvent.CommonEventData.nav_from, activity.navFrom())

            // Zero active activities means no screen is left, so the event is typed exit and the
            // session caches are ended; otherwise it is only a background.
            val sessionIsOver = FlipboardActivity.activeActivityCount() == 0

            event.set(UsageEvent.CommonEventData.type, if (sessionIsOver) "exit" else "background")
            event.submit()

            if (sessionIsOver) {
                flipboardManager.user.sectionCache().onSessionEnded()

                Load.onSessionEnded()
            }

            ItemUtil.onAppBackgrounded()

            NetworkTracker.submitUsageEvents()

            AdBlockHelper.reportBlockedCount()

            TelescopeLayout.cleanUp(FlipboardManager.instance.appContext)

        } else if (msg == AppStateHelper.Message.FOREGROUNDED) {

            // The breadcrumb becomes fg, or fg_ plus the pending activity name, which is read here
            // before AppResumedRunnable clears it.
            var logSuffix = "fg"

            if (FlipboardManager.activityName != null) {
                logSuffix = logSuffix + "_" + FlipboardManager.activityName
            }

            FlipboardManager.instance.crashInfo.breadcrumbs.add(logSuffix)

            val flipboardManager = FlipboardManager.instance
            val activity = activity as FlipboardActivity

            val fromSubsection = activity.navFrom()

            NetworkManager.resumeNetwork()
            // When app comes to the foreground, we submit an "enter" event. When app goes to the background, we submit an "exit" event.
            if (!FlipboardManager.resetPending) {
                // While a reset is pending no enter event is posted; the foreground time below is
                // recorded either way.
                FlipboardManager.instance.runInBackground(AppResumedRunnable(fromSubsection))
            }
            FlipboardManager.lastForegroundTime = SystemClock.elapsedRealtime()

            HappyUser.recordAppLaunch()
            flipboardManager.user.onAppForegrounded()
            val currentApiTimestamp = SystemClock.elapsedRealtime()
            // MagazineFetchInterval is in seconds. With 300, magazines are refetched only when
            // more than 300,000 ms have elapsed since the last fetch, and the timestamp moves only
            // when a fetch starts.
            val interval = getConfigSetting().MagazineFetchInterval * DateUtils.SECOND_IN_MILLIS
            if (currentApiTimestamp - FlipboardManager.lastMagazineFetchTime > interval) {
                flipboardManager.user.fetchMagazines()
                FlipboardManager.lastMagazineFetchTime = currentApiTimestamp
            }

            UserDataCache.refresh().subscribe(ObserverAdapter())
        }
    }
}
