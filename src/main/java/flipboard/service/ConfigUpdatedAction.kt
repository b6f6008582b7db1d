package flipboard.service

import flipboard.io.AdBlockHelper
import flipboard.model.ConfigSetting
import rx.functions.Action1

/**
 * Applies an updated config setting: resets push notification defaults where needed and passes the setting on to
 * [AdBlockHelper].
 */
object ConfigUpdatedAction : Action1<ConfigSetting> {
    override fun call(config: ConfigSetting) {
        // Read on each update, so the user at that moment is the one used.
        val currentUser = FlipboardManager.instance.user
        // Push notification defaults apply only to registered users.
        if (currentUser.isRegistered()) {
            FlipboardManager.ensurePushNotificationDefaults(currentUser)
        }
        // Runs for every user, before the ad block config update.
        FlipboardManager.onConfigUpdated()

        // Reached for every user; nothing above returns early.
        AdBlockHelper.watchFile(config)
    }
}
