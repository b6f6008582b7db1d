package flipboard.io

import flipboard.model.RequestLogEntry

/**
 * The latest logged API requests, for bug reports; the oldest go once there are more than 50.
 */
object RequestLogManager {
    private val entries = ArrayList<RequestLogEntry>()

    @JvmStatic
    @Synchronized
    fun addEntry(entry: RequestLogEntry) {
        entries.add(entry)
        // One goes per add, so never more than 50 are kept; removing the first shifts the rest.
        if (entries.size > 50) entries.removeAt(0)
    }
}
