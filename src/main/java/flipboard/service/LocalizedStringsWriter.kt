package flipboard.service

import flipboard.json.JsonSerializationWrapper
import java.io.File
import java.io.IOException

/**
 * Writes one locale's dynamic strings to [file] on its own thread, so that a later start can read
 * them without parsing the whole strings file.
 */
class LocalizedStringsWriter(private val strings: Map<String, String>, private val file: File, name: String) : Thread(name) {
    override fun run() {
        try {
            // The file is written beside [file] and renamed over it, so a reader finds either the
            // old copy or a complete new one.
            val temp = File(file.path + ".tmp")
            JsonSerializationWrapper.writeJson(strings, temp)
            temp.renameTo(file)
        } catch (e: IOException) {
            // A failed write is only logged, and [file] keeps what it held.
            FlipboardManager.log.warn("writing %s failed: %s", file, e)
        }
    }
}
