package flipboard.toolbox

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLEncoder

/**
 * encode writes a space as "+"; getMimeType lowercases the extension, so "photo.JPG" finds the jpg
 * type.
 */
object HttpUtil {
    /** [s] encoded for a URL's query or path segment. */
    @JvmStatic
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * The MIME type for the file's extension, or null when it is not known.
     */
    @JvmStatic
    fun getMimeType(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
