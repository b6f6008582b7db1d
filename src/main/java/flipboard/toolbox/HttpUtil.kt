package flipboard.toolbox

import android.webkit.MimeTypeMap
import java.io.File

object HttpUtil {
    /**
     * The MIME type for the file's extension, or null when it is not known.
     */
    @JvmStatic
    fun getMimeType(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
