package flipboard.util

import android.text.TextUtils
import android.view.View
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
        Log.mainLog.warn("reported error: %s", message)
        Log.mainLog.warnException(throwable)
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
        if (!FlipboardManager.instance.isMainThread) {
            reportError(IllegalStateException("$name called off the main thread"), name)
        }
    }

    /** Logs that the app reached the named point, for following a flow in the trace log. */
    @JvmStatic
    fun trace(name: String) {
        Log.getLog("trace").debug("%s on %s", name, Thread.currentThread().name)
    }
}
