package flipboard.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import flipboard.util.ActivityUtil

/**
 * Opens the app's own "flipboard:" links in the app.
 */
object FlipboardUrlHandler {
    /**
     * Handles "flipboard://showSection/<id>" by opening that section, with [extras] added to its
     * intent; returns false for links it does not know, which the caller then opens as web links.
     */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String?, extras: Bundle?): Boolean {
        val sectionId = uri.lastPathSegment
        if (!"showSection".equals(uri.host, ignoreCase = true) || sectionId.isNullOrEmpty()) return false
        val intent = ActivityUtil.createSectionIntent(context, sectionId, navFrom)
        if (extras != null) intent.putExtras(extras)
        context.startActivity(intent)
        return true
    }
}
