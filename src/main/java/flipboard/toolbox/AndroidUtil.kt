package flipboard.toolbox

import android.content.Context
import android.content.res.Resources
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

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
