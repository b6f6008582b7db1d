package flipboard.activities

import flipboard.util.Log

/**
 * The screen that shares to the user's services; its log is the share log.
 */
open class ShareActivity : FlipboardActivity() {
    companion object {
        /**
         * A Java field, so Java code reads ShareActivity.log directly.
         */
        @JvmField
        val log: Log = Log.getLog("share")
    }
}
