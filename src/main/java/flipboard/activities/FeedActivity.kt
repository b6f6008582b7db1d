package flipboard.activities

import flipboard.service.Section

/**
 * The base of the screens that show a feed's items.
 */
open class FeedActivity : FlipboardActivity() {
    /** The section whose items the screen shows. */
    @JvmField
    var section: Section? = null

    /** Time (ms) the screen was in front before its last pause, and when (ms) it came to the front again; 0 while paused. */
    @JvmField
    var usageTime = 0L
    @JvmField
    var usageStartTime = 0L

    override fun onResume() {
        super.onResume()
        usageStartTime = System.currentTimeMillis()
    }

    override fun onPause() {
        // Guards against a pause with no start time set (0), which would add the whole clock
        // value.
        if (usageStartTime > 0) {
            // Adds up across resumes. For example, 3000 ms then 2000 ms gives 5000.
            usageTime += System.currentTimeMillis() - usageStartTime
            usageStartTime = 0
        }
        super.onPause()
    }
}
