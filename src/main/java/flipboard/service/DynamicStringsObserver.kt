/*
 * Picks the device locale's string map from a loaded remote strings file and publishes it to
 * FlipboardManager.instance.dynamicStrings. When the file is unchanged and a cache file for the
 * locale exists beside the local copy, only that cache is parsed. Otherwise the full
 * multi-language JSON is parsed, one locale entry is chosen, and LocalizedStringsWriter is started
 * to store that map in the cache for the next load. An IOException raised while loading is logged
 * and reported, and dynamicStrings keeps its previous value because the assignment comes after the
 * parse.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import flipboard.json.JsonSerializationWrapper
import flipboard.toolbox.JavaUtil
import flipboard.usage.FlipboardUsageManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardUtil
import flipboard.util.Log
import flipboard.util.reportError

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

class DynamicStringsObserver : RemoteWatchedFile.Observer {

    override fun onFileLoaded(name: String,
                              data: ByteArray,
                              modified: Boolean) {
        try {
            val startTime = System.currentTimeMillis()

            var localized: Map<String, String>? = null
            val locale = Locale.getDefault()
            val language = locale.language
            val languageAndCountry = locale.toString()
            // This is the second-choice key, tried only when the exact locale string is missing
            // from the full file.
            val languageAndCountryAlt = FlipboardManager.instance.resolveLocale(language, languageAndCountry)
            // try loading localized strings directly from disk
            val localizedDynamicStringsFile = File(FlipboardManager.watchedFiles[name]!!.localFile().absolutePath + languageAndCountry)
            // A modified file makes the cache stale, so the full parse runs even when the cache
            // file exists.
            if (!modified && localizedDynamicStringsFile.exists()) {
                FlipboardManager.log.info("Only loading the relevant language")
                val fis = FileInputStream(localizedDynamicStringsFile)
                try {
                    localized = JsonSerializationWrapper.fromJson<Map<String, String>>(fis, DynamicStringsMapType().type)
                } catch (e: ArrayIndexOutOfBoundsException) {
                    FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "loadDynamicStrings_parseFLObject_ArrayIndexOutOfBoundsException")
                    // The corrupt cache is deleted and localized stays null, so the full parse
                    // below runs on this load and writes a fresh cache.
                    localizedDynamicStringsFile.delete()
                }

            }
            // Null here means there was no usable cache, or the file was modified.
            if (localized == null) {
                FlipboardManager.log.info("Have to load all languages this time")
                // parse full strings file and write localized strings to disk to avoid having to need to parse the full file on load
                val rawStrings = JsonSerializationWrapper.fromJson<Map<String, Map<String, String>>>(data, DynamicStringsMapType().type)
                if (rawStrings != null) {
                    // Keys are tried in order: the exact locale string such as "en_GB", then the
                    // resolved alternative, then "en", then an empty map. For example, if the
                    // device is en_GB and the file holds only "en" and "de", the "en" map is
                    // chosen.
                    if (rawStrings.containsKey(languageAndCountry)) {
                        localized = rawStrings.getValue(languageAndCountry)
                    } else if (rawStrings.containsKey(languageAndCountryAlt)) {
                        localized = rawStrings.getValue(languageAndCountryAlt)
                    } else if (rawStrings.containsKey("en")) {
                        localized = rawStrings.getValue("en")
                    } else {
                        Log.mainLog.warn("unable to find dynamic strings for %s: keys=%s", languageAndCountryAlt, rawStrings.keys)
                        // An empty map keeps dynamicStrings non-null, and the writer below still
                        // caches it.
                        localized = ArrayMap<String, String>()
                    }

                    // The map is written to the same path checked above, so the next unmodified
                    // load can skip the full parse.
                    val writer = LocalizedStringsWriter(localized, localizedDynamicStringsFile, "write-localized-dynamicstrings")
                    writer.start()
                }
            }
            // If the full parse returned null, localized is still null here and dynamicStrings is
            // set to null.
            FlipboardManager.instance.dynamicStrings = localized
            FlipboardManager.log.debug("Loading strings took %s ms", System.currentTimeMillis() - startTime)
        } catch (e: IOException) {
            FlipboardManager.log.warn("failed to parse dynamicStrings.json: %-E", e)
            reportError(e, FlipboardUtil.ErrorSeverity.ERROR)
        }
    }

    override fun onError(msg: String) {
        FlipboardManager.log.warn("fail loading dynamicStrings: %s", msg)
    }

    override fun onMaintenanceError(msg: String) {
        FlipboardManager.log.warn("fail loading dynamicStrings, maintenance: %s", msg)
    }
}
