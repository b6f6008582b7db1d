/*
 * Builds the reminder under notification id 4. A tap launches LaunchActivity with the reminder
 * extra set, through a pending intent that uses that id as its request code. On API 26 and later
 * the builder is tied to the shared channel, which FLNotification.manager creates before posting.
 */
package flipboard.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import flipboard.activities.LaunchActivity
import flipboard.app.R

/**
 * The first-launch reminder: asks a user who has not finished the first launch to build their
 * Flipboard. A tap opens the app with [EXTRA_FROM_REMINDER].
 */
class BuildFlipboardNotification : FLNotification(4) {
    override fun build(context: Context): Notification {
        val intent = LaunchActivity.createIntent(context).putExtra(EXTRA_FROM_REMINDER, true)
        // If a matching pending intent already exists, FLAG_UPDATE_CURRENT updates its extras with
        // this intent's; FLAG_IMMUTABLE stops other apps from changing it.
        val contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
        return builder.setSmallIcon(R.drawable.first_launch_reminder_icon)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build()
    }

    companion object {
        const val EXTRA_FROM_REMINDER = "extra_from_first_launch_reminder"
    }
}
