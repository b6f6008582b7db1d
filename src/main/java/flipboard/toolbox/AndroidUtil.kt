package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.content.res.Resources
import android.graphics.Paint
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipFile

object AndroidUtil {
    @JvmField
    var debugEnabled = false

    /**
     * When the app was built, taken from the time of classes.dex in the installed APK, as
     * "yyyy-MM-dd HH:mm, Z"; "unknown" when the APK can't be read.
     */
    @JvmStatic
    fun getBuildDate(context: Context): String? = try {
        // use closes the zip even on failure; a missing classes.dex entry throws on .time, which
        // is caught below as "unknown".
        ZipFile(context.applicationInfo.sourceDir).use { zip ->
            SimpleDateFormat("yyyy-MM-dd HH:mm, Z").format(Date(zip.getEntry("classes.dex").time))
        }
    } catch (e: Exception) {
        "unknown"
    }

    /** An intent that an installed app takes for [url], or null; [type] and [packageName] narrow it when given. */
    @JvmStatic
    fun getIntentForUrl(context: Context, url: String?, type: String?, packageName: String?): Intent? {
        if (url == null) return null
        // A null type or package leaves that part open, so any app that views the URL matches.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type).setPackage(packageName)
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }

    /** Where [view] is inside [parent] (its left and top), written into [out]. */
    @JvmStatic
    fun getCoordinatesOfViewRelativeToParent(view: View, parent: View, out: IntArray): IntArray {
        var x = 0
        var y = 0
        var v: View? = view
        // Adds each view's offset and translation while walking up; the parent's own offset is not
        // added.
        while (v != null && v !== parent) {
            // Translation is cut toward zero, so 3.7 adds 3.
            x += v.left + v.translationX.toInt()
            y += v.top + v.translationY.toInt()
            v = v.parent as? View
        }
        // out needs at least two slots; it is filled and returned.
        out[0] = x
        out[1] = y
        return out
    }

    /** A device whose smallest side is at least 600dp. */
    @JvmStatic
    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    /**
     * Read from the system resources, not from any app context.
     */
    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /** The parts one after another, as text. */
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    /** The height of the system's status bar, 0 when the system gives none. */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // getIdentifier gives 0 when the platform defines no such dimen.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Text drawn smooth and at sub-pixel positions. */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    /**
     * Adding 0.5 before cutting rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5,
     * so 5.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** [px] pixels in dp on the screen of [context], rounded. */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)

    /** Closes the soft keyboard of the activity's window. */
    @JvmStatic
    fun hideSoftKeyboard(activity: android.app.Activity) {
        // Falls back to the decor view when nothing has focus, so there is a window token to close
        // against.
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens [uri] in the app that takes it, outside this app; nothing happens when none does. */
    @JvmStatic
    fun openExternally(context: Context, uri: Uri) {
        // NEW_TASK lets a context that is not an activity start it.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checked first because startActivity throws when no activity takes the intent.
        if (canHandleIntent(context, intent)) context.startActivity(intent)
    }

    @JvmStatic
    fun runJavascript(webView: WebView, script: String) {
        // Must be called on the UI thread; the script's result is dropped.
        webView.evaluateJavascript(script, null)
    }

    /** Whether an installed activity takes [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
            context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    /**
     * An intent that opens [url] in an installed app other than a browser, [preferredPackage] first
     * when it takes the link; apps in [blacklist] are left out. Null when only browsers take it.
     */
    @JvmStatic
    fun createAppIntent(context: Context, url: String, preferredPackage: String?, blacklist: List<String>?): Intent? {
        val pm = context.packageManager
        // Apps that take a plain web link count as browsers and are left out, even when they also
        // take url.
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")), 0)
                .map { it.activityInfo.packageName }.toSet()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val apps = pm.queryIntentActivities(view, 0).map { it.activityInfo.packageName }
                .filter { it !in browsers && (blacklist == null || it !in blacklist) }
        // The preferred package wins only if it passed the filters; otherwise the first match in
        // the package manager's order.
        val app = (if (preferredPackage in apps) preferredPackage else apps.firstOrNull()) ?: return null
        return view.setPackage(app)
    }

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, flags)
    }

    /** The activity that [context] is or wraps, if any. */
    @JvmStatic
    fun getActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> getActivity(context.baseContext)
        else -> null
    }

    @JvmStatic
    fun showToast(activity: android.app.Activity, text: String) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show()
    }
}
