package flipboard.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import flipboard.remoteservice.RemoteServiceUtil
import flipboard.util.ActivityUtil

/**
 * Opens the app's own "flipboard:" links in the app.
 */
object FlipboardUrlHandler {
    /**
     * Handles "flipboard://showSection/<id>" by opening that section, with [extras] added to its
     * intent, and "flipboard://showLibraryItem?category=&locale=&contentType=&itemId=" (the data
     * library's item) by opening that item; returns false for links it does not know, which the
     * caller then opens as web links.
     */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String?, extras: Bundle?): Boolean {
        // The library link is tested first because its data is in the query, not the path; its
        // handler's answer is returned as is.
        if ("showLibraryItem".equals(uri.host, ignoreCase = true)) {
            return RemoteServiceUtil.handleLibraryUrl(context, uri.getQueryParameter("category"), uri.getQueryParameter("locale"),
                    uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"))
        }
        val sectionId = uri.lastPathSegment
        // Any other host, or a showSection link with no path segment, is left for the caller to
        // open.
        if (!"showSection".equals(uri.host, ignoreCase = true) || sectionId.isNullOrEmpty()) return false
        val intent = ActivityUtil.createSectionIntent(context, sectionId, navFrom)
        if (extras != null) intent.putExtras(extras)
        context.startActivity(intent)
        return true
    }
}
