package flipboard.util

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import java.util.Locale

/**
 * App-wide helpers: error reports and the user's locale.
 */
object FlipboardUtil {
    enum class ErrorSeverity {
        INFO,
        WARNING,
        ERROR,
    }

    /** Tells a page view, if it wants to know, that it came into sight or left it. */
    @JvmStatic
    fun setPageShown(view: View?, shown: Boolean) {
        (view as? FLViewIntf)?.setVisible(shown)
    }

    /** Logs an error that the app got past, with what was known when it happened. */
    @JvmStatic
    fun reportError(throwable: Throwable, message: String?) {
        // Logged as warnings, the message first and then the throwable.
        Log.mainLog.warn("reported error: %s", message)
        Log.mainLog.warnException(throwable)
    }

    /** Logs an error that the app got past, without reporting it. */
    @JvmStatic
    fun logError(throwable: Throwable, message: String?) {
        // With no message, only the throwable is logged.
        if (message != null) Log.mainLog.error("%s", message)
        Log.mainLog.errorException(throwable)
    }

    /**
     * Posts the page at [url] with the [caption] into the [magazine] on the server, then tells the
     * user and closes the [activity]; with no page, or no magazine of the user's, nothing is posted.
     */
    @JvmStatic
    fun postToMagazine(activity: Activity, magazine: Magazine?, url: String?, caption: String?) {
        // Returns without posting or any toast, and the activity stays open.
        if (url.isNullOrEmpty() || magazine == null) return
        // A magazine with no target sends an empty target list.
        FlapClient.client.compose(caption, magazine.service, url, null, listOfNotNull(magazine.magazineTarget))
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ result ->
                    if (result.success) {
                        // The reply is observed on the main thread, so the toast and finish are
                        // allowed here. The activity closes only on success, so the user can try
                        // again after a failure.
                        Toast.makeText(activity, activity.getString(R.string.web_view_posted_format, magazine.title), Toast.LENGTH_SHORT).show()
                        activity.finish()
                    } else {
                        Toast.makeText(activity, R.string.web_view_post_failed, Toast.LENGTH_SHORT).show()
                    }
                }, { e ->
                    logError(e, "posting $url")
                    // A failed call gets the same toast as a post the server refused; the error is
                    // logged as well.
                    Toast.makeText(activity, R.string.web_view_post_failed, Toast.LENGTH_SHORT).show()
                })
    }

    /** Whether the app shows the device's own locale, that is, no locale override is set. */
    @JvmStatic
    fun hasOwnLocale(): Boolean = globalSharedPrefs.getString("locale_override", null) == null

    /** Whether the user's language is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** Reports, as an error the app gets past, a call made off the main thread that belongs on it. */
    @JvmStatic
    fun assertMainThread(name: String) {
        // Reports rather than throws, so the call goes on.
        if (!FlipboardManager.instance.isMainThread) {
            reportError(IllegalStateException("$name called off the main thread"), name)
        }
    }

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

    /** Records that the user made [magazine], coming from [navFrom]. */
    @JvmStatic
    fun logMagazineCreated(magazine: Magazine, navFrom: String?) {
        flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.create, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "magazine")
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.magazine_name, magazine.title)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** The title [item] goes by in [section]: its own, else that of the item it stands for. */
    @JvmStatic
    fun getItemTitle(section: flipboard.service.Section, item: flipboard.model.FeedItem): String? = item.title ?: item.primaryItem.title

    /** Shows [messageRes] in a snackbar along the bottom of [view]; [callback] hears when it goes. */
    @JvmStatic
    fun showSnackbar(view: View, activity: Activity, messageRes: Int, callback: android.support.design.widget.Snackbar.Callback?) {
        val snackbar = android.support.design.widget.Snackbar.make(view, activity.getString(messageRes), android.support.design.widget.Snackbar.LENGTH_LONG)
        snackbar.setCallback(callback)
        snackbar.show()
    }
}
