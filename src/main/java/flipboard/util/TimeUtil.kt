package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/**
 * Times as the user reads them.
 */
object TimeUtil {
    /** "5 minutes ago", "2 days ago": [timeMillis] from now; [abbreviated] gives "5 min. ago". */
    @JvmStatic
    fun formatRelativeTime(context: Context, timeMillis: Long, abbreviated: Boolean): CharSequence =
            DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
