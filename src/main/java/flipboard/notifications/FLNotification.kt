/*
 * Each subclass has a fixed id. show builds the notification and posts it under that id, and
 * cancel removes a notification by its id; both go through manager.
 */
package flipboard.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * A notification of the app, posted under its [id] so that a later one replaces it.
 */
abstract class FLNotification(val id: Int) {
    abstract fun build(context: Context): Notification

    fun show(context: Context) {
        manager(context).notify(id, build(context))
    }

    companion object {
        const val CHANNEL_ID = "flipboard"

        @JvmStatic
        fun cancel(context: Context, id: Int) {
            manager(context).cancel(id)
        }

        fun manager(context: Context): NotificationManager {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26) {
                // Runs on every call so the channel exists before any post; creating an existing
                // channel again does not duplicate it.
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Flipboard", NotificationManager.IMPORTANCE_DEFAULT))
            }
            return manager
        }
    }
}
