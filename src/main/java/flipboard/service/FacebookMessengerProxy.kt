package flipboard.service

import android.content.Intent
import flipboard.model.FeedItem

/**
 * Shares items through Facebook Messenger, when the app is set to (pref "share_to_messenger").
 */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    /** Whether sharing goes to Messenger rather than to the app's share sheet. */
    @JvmStatic
    val isEnabled: Boolean
        get() = FlipboardManager.instance.settingsPreferences.getBoolean("share_to_messenger", false)

    /** Sends the link of [item] of [section] to Messenger. */
    @JvmStatic
    fun shareItem(section: Section, item: FeedItem) {
        val context = FlipboardManager.instance.appContext
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and without
        // Messenger installed this throws ActivityNotFoundException. A null title or url is left
        // out of the text.
        context.startActivity(Intent(Intent.ACTION_SEND).setPackage(MESSENGER_PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.title, item.sourceURL).joinToString(" "))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
