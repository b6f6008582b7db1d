/*
 * Schedules, shows and cancels a reminder notification for users who have not finished their first
 * launch, driven by AlarmManager broadcasts back to this receiver. scheduleFirstLaunchReminder
 * builds an intent carrying the "extra_alarm_action" extra and registers it under request code
 * 270101. When the alarm fires, onReceive shows the notification only while a count kept in the
 * settings preferences is below the configured maximum, the user is read-only and the app is in
 * the background; otherwise it cancels the alarm. The scheduling path and onReceive run their work
 * on a background thread under a partial wake lock, and each step is logged as a first-launch
 * usage event.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigSetting;
import flipboard.notifications.BuildFlipboardNotification;
import flipboard.notifications.FLNotification;
import flipboard.service.ConfigManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Receives alarm broadcasts at schedule times to display first launch
 * notifications.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            public void run() {
                String action = intent.getStringExtra("extra_alarm_action");
                // Broadcasts without the extra carry no action and are dropped before any config
                // or user state is read.
                if (action == null) {
                    return;
                }
                ConfigSetting firstRunSettings = ConfigManager.getConfigSetting();
                boolean appInForeground = AppStateHelper.isInForeground();
                boolean userIsReadOnly = FlipboardManager.instance.getUser().isReadOnly();
                // Alarm fired for intended action
                if (action.equals("action_alarm_reminder")) {
                    SharedPreferences sharedPref = FlipboardManager.instance.getSettingsPreferences();
                    // The count persists across alarms and starts at 0. With a maximum of 3,
                    // firings at counts 0, 1 and 2 show the notification, and the fourth firing
                    // sees 3 and cancels the alarm instead.
                    int showCount = sharedPref.getInt("pref_times_first_launch_reminder_shown", 0);
                    // If any one condition fails the alarm is cancelled, not merely skipped. So a
                    // firing while the app is in the foreground stops all later reminders, and
                    // nothing here schedules them again.
                    if (showCount < firstRunSettings.FirstRunNotificationMaxTimes
                            && userIsReadOnly
                            && !appInForeground) {
                        logReminderEvent(UsageEvent.EventAction.trigger_notification);
                        new BuildFlipboardNotification().show(context);
                        // The count goes up only after the notification is shown; apply() writes
                        // it asynchronously.
                        sharedPref.edit().putInt("pref_times_first_launch_reminder_shown", showCount + 1).apply();
                    } else {
                        // The same request code and target component as when scheduling make this
                        // PendingIntent match the scheduled one, so cancel removes that alarm.
                        PendingIntent sender = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager am = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(sender);
                    }
                }
            }
        });
    }

    /**
     * Schedules repeating alarm broadcasts for first launch notification.
     */
    public static void scheduleFirstLaunchReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public final void run() {
                ConfigSetting firstRunSettings = ConfigManager.getConfigSetting();

                // Config values are in seconds; multiplying by 1000L keeps the arithmetic in long.
                // For example, a delay of 86400 seconds becomes 86,400,000 ms.
                long initialDelayMillis = firstRunSettings.FirstRunNotificationInitialDelay * 1000L;
                long repeatIntervalMillis = firstRunSettings.FirstRunNotificationRepeatDelay * 1000L;

                Intent alarmIntent = new Intent(FlipboardApplication.instance, FirstLaunchReminderReceiver.class);

                // Put an extra String to differentiate the alarms
                alarmIntent.putExtra("extra_alarm_action", "action_alarm_reminder");

                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code,
                // so scheduling again starts a fresh series.
                PendingIntent sender = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Get the AlarmManager service
                AlarmManager am = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);

                // Repeat notification
                if (repeatIntervalMillis > 0) {
                    // ELAPSED_REALTIME counts from boot, sleep included, but does not wake the
                    // device. An alarm that falls due while asleep is delivered at the next wake,
                    // and the inexact interval lets the system batch it with others.
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelayMillis, repeatIntervalMillis, sender);

                    // Fire once
                } else {
                    // A repeat delay of zero or less gives a single alarm after the initial delay.
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelayMillis, sender);

                }
                logReminderEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    /**
     * Runs on the caller's thread without a wake lock. The rebuilt intent has no extra, but extras
     * are ignored when PendingIntents are matched, so it still finds the scheduled alarm. The
     * notification already posted is cleared too.
     */
    public static void cancelFirstLaunchReminder(Context context) {
        Intent alarmIntent = new Intent(FlipboardApplication.instance, FirstLaunchReminderReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        FLNotification.cancel(context, 4);
    }

    /**
     * The open is recorded on the calling thread, and only the usage event is logged in the
     * background.
     */
    public static void reportReminderClick() {
        FlipboardManager.instance.recordNotificationOpened("reminder_notification");
        FlipboardManager.instance.runInBackground(new Runnable() {
            @Override
            public final void run() {
                logReminderEvent(UsageEvent.EventAction.click_notification);
            }
        });
    }

    /**
     * Acquires a partial wake lock, hands the runnable to FlipboardManager and
     * releases the lock once the runnable has finished.
     */
    private static void runWithWakeLock(final Context context, final Runnable runnable) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        // The lock is taken before the handoff so the device cannot sleep before the background
        // work starts.
        wl.acquire();
        Runnable wakeLockedRunnable = new Runnable() {
            @Override
            public void run() {
                // The finally block releases the lock even if the runnable throws. Without it the
                // lock would stay held and the CPU would stay awake.
                try {
                    runnable.run();
                } finally {
                    wl.release();
                }
            }
        };
        FlipboardManager.instance.runInBackground(wakeLockedRunnable);
    }

    /**
     * Every reminder event shares the firstlaunch category and the "reminder" type, and differs
     * only in its action.
     */
    static void logReminderEvent(UsageEvent.EventAction eventAction) {
        UsageEvent.create(eventAction, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, "reminder").submit();
    }

}
