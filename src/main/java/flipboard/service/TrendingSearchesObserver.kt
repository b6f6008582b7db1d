/*
 * Parses the loaded trending searches JSON into FlipboardManager.instance.trendingSearches,
 * storing an empty list when parsing yields null. The name and modified arguments are not used,
 * and load or maintenance errors are only logged, leaving the previous list in place.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper

class TrendingSearchesObserver : RemoteWatchedFile.Observer {
    override fun onFileLoaded(name: String, data: ByteArray, modified: Boolean) {
        val trendingSearches = JsonSerializationWrapper.fromJson(data, TrendingSearchesTypeDescriptor())
        FlipboardManager.instance.trendingSearches = trendingSearches ?: emptyList()
    }

    override fun onError(msg: String) {
        FlipboardManager.log.warn("fail loading trendingSearches: %s", msg)
    }

    override fun onMaintenanceError(msg: String) {
        FlipboardManager.log.warn("fail loading trendingSearches, maintenance: %s", msg)
    }
}
