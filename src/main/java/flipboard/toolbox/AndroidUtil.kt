package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.res.Resources
import android.graphics.Paint
import android.view.View
import android.view.inputmethod.InputMethodManager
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
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type).setPackage(packageName)
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /** Text drawn smooth and at sub-pixel positions. */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, flags)
    }

    @JvmStatic
    fun showToast(activity: android.app.Activity, text: String) {
        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show()
    }
}
