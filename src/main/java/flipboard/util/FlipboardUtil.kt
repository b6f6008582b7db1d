package flipboard.util

import android.text.TextUtils
import android.view.View
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.service.globalSharedPrefs
import java.util.Locale

/**
 * App-wide helpers: error reports and the user's locale.
 */
object FlipboardUtil {
    enum class ErrorSeverity {
        INFO,
        WARNING,
    }

    /** Tells a page view, if it wants to know, that it came into sight or left it. */
    @JvmStatic
    fun setPageShown(view: View?, shown: Boolean) {
        (view as? FLViewIntf)?.setVisible(shown)
    }

    /** Logs an error that the app got past, with what was known when it happened. */
    @JvmStatic
    fun reportError(throwable: Throwable, message: String?) {
        Log.mainLog.warn("reported error: %s", message)
        Log.mainLog.warnException(throwable)
    }

    /** Whether the app shows the device's own locale, that is, no locale override is set. */
    @JvmStatic
    fun hasOwnLocale(): Boolean = globalSharedPrefs.getString("locale_override", null) == null

    /** Whether the user's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Logs that the app reached the named point, for following a flow in the trace log. */
    @JvmStatic
    fun trace(name: String) {
        Log.getLog("trace").debug("%s on %s", name, Thread.currentThread().name)
    }

    /** The text of the asset [name], at most [maxBytes] bytes of it. */
    @JvmStatic
    @Throws(java.io.IOException::class)
    fun readAsset(activity: android.app.Activity, name: String, maxBytes: Int): String =
            activity.assets.open(name).use { String(it.readBytes().let { b -> if (b.size > maxBytes) b.copyOf(maxBytes) else b }) }

    /** Where items of the magazine [section] go: the section's own target, else that of the user's magazine it is. */
    @JvmStatic
    fun getMagazineTarget(section: flipboard.service.Section, item: flipboard.model.FeedItem?): String? =
            section.meta2.magazineTarget ?: flipboard.service.FlipboardManager.instance.user.getMagazines()
                    .firstOrNull { it.remoteid == section.sectionId }?.magazineTarget
}
