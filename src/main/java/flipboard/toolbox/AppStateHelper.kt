package flipboard.toolbox

import android.app.ActivityManager

object AppStateHelper {
    enum class Message { BACKGROUNDED, FOREGROUNDED }

    /**
     * Whether this process is the one the user is looking at.
     */
    @JvmStatic
    fun isInForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
