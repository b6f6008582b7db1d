package flipboard.toolbox.usage

import android.content.Context
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * Collects usage events in a file and uploads them to [getUsageUrl] as one JSON array when the
 * network becomes available. Subclasses give the serialization and the app's properties.
 */
abstract class UsageManager(context: Context, private val client: OkHttpClient) {
    /**
     * The queue file lives in the app's files directory, so queued events outlast a process
     * restart until an upload takes them.
     */
    private val cacheFile = File(context.filesDir, "usage_events")
    /**
     * Guards the queue file. Appends and the read-then-delete in upload both hold it, so no event
     * can be appended between the read and the delete and then lost.
     */
    private val lock = Any()

    abstract fun getSessionId(): String?
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getUdid(): String
    abstract fun getUserId(): Long
    abstract fun getVersion(): String
    abstract fun getAppMode(): String
    abstract fun getActivatedVersion(): String
    abstract fun getRunningExperiments(): String
    abstract fun isChina(): Boolean
    abstract fun getContentGuideEdition(): String?
    abstract fun getUsageUrl(): String
    abstract fun getNetworkOperatorName(): String
    abstract fun getNetwork(): String?

    /**
     * Adds the app and device properties to the event and queues it.
     */
    fun submit(event: UsageEvent) {
        // The properties are stamped at submit time, so "time" is when the event was queued, not
        // when it was made.
        event.properties.apply {
            put("time", System.currentTimeMillis())
            put("session_id", getSessionId())
            put("prod_type", getProductType())
            put("udid", getUdid())
            put("userid", getUserId())
            put("ver", getVersion())
            put("app_mode", getAppMode())
            put("activated_version", getActivatedVersion())
            put("experiments", getRunningExperiments())
            put("china", isChina())
            put("locale_cg", getContentGuideEdition())
            put("carrier", getNetworkOperatorName())
            put("network", getNetwork())
        }
        // The event is written to disk at once, so it survives the process dying before the next
        // upload.
        addToCache(listOf(event))
    }

    /**
     * A usage event of [action] in the general category whose type is [type].
     */
    fun trackEvent(action: UsageEvent.EventAction, type: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit()
    }

    fun addToCache(events: List<UsageEvent>) {
        // Events are appended one after another with nothing written between them, so readValues
        // must read back what successive serialize calls append.
        synchronized(lock) {
            FileOutputStream(cacheFile, true).use { out ->
                for (event in events) {
                    serialize(event, out)
                }
            }
        }
    }

    /**
     * Uploads the queued events on a background thread. Events that fail to upload are queued again.
     */
    fun networkBecameAvailable() {
        // Each call starts a new thread. Two uploads never send the same event, because the read
        // and the delete happen together under the lock.
        thread(name = "usage upload") { upload() }
    }

    private fun upload() {
        // The file is deleted inside the lock right after it is read. Events queued during the
        // upload go to a fresh file.
        val events = synchronized(lock) {
            if (!cacheFile.exists()) return
            val read = cacheFile.inputStream().use { readValues(it) }
            cacheFile.delete()
            read
        }
        // An empty queue makes no request and no startingUpload/finishedUpload pair.
        if (events.isEmpty()) return
        // The finally below pairs this with finishedUpload, on failure too.
        startingUpload()
        try {
            // All the taken events go in one request.
            val body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), serialize(events))
            client.newCall(Request.Builder().url(getUsageUrl()).post(body).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx reply puts the events back after any queued meanwhile, so the
                    // file's order can differ from submit order. They are sent on the next
                    // networkBecameAvailable.
                    addToCache(events)
                }
            }
        } catch (e: Exception) {
            // Any exception, including one in serialize, also puts the events back.
            addToCache(events)
        } finally {
            finishedUpload()
        }
    }

    companion object {
        /**
         * The version name with the version code, for example "4.0.8.4165", and "-debug" after it for a debug build.
         */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, debug: Boolean): String =
                "$versionName.$versionCode" + if (debug) "-debug" else ""
    }
}
