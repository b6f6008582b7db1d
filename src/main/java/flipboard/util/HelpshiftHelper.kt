package flipboard.util

import android.app.Activity
import com.helpshift.support.Support

/**
 * Opens the in-app help screen of the help desk.
 */
object HelpshiftHelper {
    /** Shows the help desk's answers; [navFrom] names the screen the user came from. */
    @JvmStatic
    fun showHelp(activity: Activity, navFrom: String) {
        // navFrom is only logged; the FAQ screen is not given it.
        Log.getLog("help").info("help from %s", navFrom)
        Support.showFAQs(activity)
    }
}
