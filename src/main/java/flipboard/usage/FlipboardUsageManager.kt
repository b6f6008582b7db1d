/*
 * Supplies the app-specific side of the shared usage-event pipeline. It extends UsageManager with
 * this app's device, user, version, network and locale details, JSON serialization of events, and
 * the upload host from config. On first access the object sets a daily timer, starts a session and
 * registers with NetworkManager, so network changes reach notify and from there the base class's
 * networkBecameAvailable. The sessionId field is the one piece of mutable state, and startSession
 * rewrites it together with the launch counters in settings preferences. Performance events pass a
 * sampling check keyed on the device udid before they are submitted.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager
import flipboard.abtest.Experiments
import flipboard.abtest.PseudoRandom
import flipboard.app.FlipboardApplication
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.json.toList
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.parseSampleRate
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlin.collections.listOf

/**
 * Singleton whose superclass receives the application context and NetworkManager's shared HTTP
 * client at construction; the Observer type ties it to NetworkManager's Boolean notifications.
 */
object FlipboardUsageManager : UsageManager(FlipboardApplication.instance, NetworkManager.client), Observer<NetworkManager, Boolean, Boolean> {

    /**
     * Null until init calls startSession; replaced on each later startSession call.
     */
    private var sessionId: String? = null

    /**
     * Built once, on first read, from a fixed version name and number; getVersion returns this
     * cached string.
     */
    private val appVersion: String by lazy { UsageManager.constructAppVersionString("4.0.8", 4165, false) }

    init {
        val cal = Calendar.getInstance()
        // Milliseconds since the start of the day at minute precision, plus one extra minute;
        // seconds are ignored. At 23:30 this is 84,660,000.
        val now = cal.get(Calendar.HOUR_OF_DAY) * 3600 * 1000L + cal.get(Calendar.MINUTE) * 60L * 1000L +
                1 * 60L * 1000L
        // Delay before the first run: at 23:30 it is 86,400,000 − 84,660,000 = 1,740,000 ms (29
        // minutes); at 23:59 it drops to zero and the task fires at once.
        val interval = 24 * 3600 * 1000L - now
        val usageUploader = Timer("usage")
        usageUploader.schedule(DailyUsageTask(), interval, 24 * 3600 * 1000L) // Run at midnight once per day
        // Starting the session here means getSessionId is non-null from the moment the object
        // exists.
        startSession()

        // Upload usage data when a network connection becomes available
        NetworkManager.addObserver(this)
    }

    private class DailyUsageTask : TimerTask() {
        override fun run() {
        }
    }

    /**
     * The message and data are ignored; only the current canMakeRequests state decides whether the
     * base class is told the network is available.
     */
    override fun notify(observable: NetworkManager, message: Boolean, data: Boolean) {
        if (NetworkManager.canMakeRequests) {
            networkBecameAvailable()
        }
    }

    override fun getSessionId(): String? = sessionId

    /**
     * Counts this launch in both counters and derives a new session id; apply() writes the
     * preferences asynchronously, while the in-memory sessionId changes at once.
     */
    @JvmStatic
    fun startSession() {
        val prefs = FlipboardManager.instance.settingsPreferences
        val launchCount = prefs.getInt("launchCount", 0)
        val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0)
        prefs.edit().putInt("launchCount", launchCount + 1)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1).apply()

        val cal = Calendar.getInstance()
        // Two-digit year, zero-padded day of year and the launch number modulo 100: after 122
        // earlier launches, on day 45 the last two parts are 045 and 23, so ids repeat after 100
        // launches in one day.
        sessionId = Format.format("%02d-%03d-%02d", cal.get(Calendar.YEAR) % 100, cal.get(Calendar.DAY_OF_YEAR), (launchCount + 1) % 100)
    }

    /**
     * Raises NetworkManager's background request count for the length of an upload; finishedUpload
     * lowers it again, so the two calls need to stay paired.
     */
    override fun startingUpload() {
        NetworkManager.backgroundRequestCount.incrementAndGet()
    }

    override fun finishedUpload() {
        NetworkManager.backgroundRequestCount.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String = JsonSerializationWrapper.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonSerializationWrapper.writeJson(usageEvent, outputStream)
    }

    /**
     * Parses the stream as UsageEvent data and copies the result into a List.
     */
    override fun readValues(inputStream: InputStream): List<UsageEvent> =
            JsonSerializationWrapper.parseStream(inputStream, UsageEvent::class.java).toList()

    override fun getProductType(): UsageEvent.ProductType = UsageEvent.ProductType.android

    override fun getUdid(): String = FlipboardManager.instance.udid

    /**
     * Reports 0 while the app is still on its first launch; otherwise returns the current user's
     * uid converted to Long.
     */
    override fun getUserId(): Long = if (FlipboardManager.instance.isFirstLaunch()) 0 else FlipboardManager.instance.user.uid.toLong()

    override fun getVersion(): String = appVersion

    override fun getAppMode(): String = FlipboardManager.instance.appMode

    override fun getActivatedVersion(): String = FlipboardManager.instance.bundleName

    override fun getRunningExperiments(): String = Experiments.getAppliedExperiments()

    override fun isChina(): Boolean = false

    /**
     * Prefers the current edition's locale, falls back to the saved content_guide_locale
     * preference, and returns null when neither exists.
     */
    override fun getContentGuideEdition(): String? {
        return FlipboardManager.instance.currentEdition?.locale
                ?: FlipboardManager.instance.settingsPreferences.getString("content_guide_locale", null)
    }

    /**
     * Read from config on every call, so a config update changes the host for later uploads.
     */
    override fun getUsageUrl(): String = getConfigSetting().UsageV2Host

    override fun getNetworkOperatorName(): String {
        val app = FlipboardApplication.instance
        // The cast assumes the telephony service is present; the returned operator name is
        // whatever the system reports, which may be empty.
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperatorName
    }

    /**
     * Checks in order: no allowed connection gives none, Wi-Fi wins over cellular, then the
     * cellular type maps to a short lowercase name. A missing TelephonyManager or any type not
     * listed yields unknown.
     */
    override fun getNetwork(): String? {
        if (!NetworkManager.isConnectionAllowed) {
            return "none"
        }
        if (NetworkManager.isWifiConnected) {
            return "wifi"
        }
        // Cellular data
        val telephonyManager = NetworkManager.telephonyManager
        if (telephonyManager != null) {
            when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> return "cdma"
                TelephonyManager.NETWORK_TYPE_EDGE -> return "edge"
                TelephonyManager.NETWORK_TYPE_EHRPD -> return "ehrpd"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "evdo_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> return "evdo_a"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> return "evdo_b"
                TelephonyManager.NETWORK_TYPE_GPRS -> return "gprs"
                TelephonyManager.NETWORK_TYPE_HSDPA -> return "hsdpa"
                TelephonyManager.NETWORK_TYPE_HSPA -> return "hspa"
                TelephonyManager.NETWORK_TYPE_HSPAP -> return "hspap"
                TelephonyManager.NETWORK_TYPE_HSUPA -> return "hsupa"
                TelephonyManager.NETWORK_TYPE_IDEN -> return "iden"
                TelephonyManager.NETWORK_TYPE_LTE -> return "lte"
                TelephonyManager.NETWORK_TYPE_UMTS -> return "umts"
            }
        }
        return "unknown"
    }

    /**
     * Builds one crash_report event from the last section, item, URL and screen recorded in
     * crashInfo, with the exception's class name as type and the thread name as target_id. It goes
     * to addToCache rather than submit.
     */
    fun reportCrash(thread: Thread, ex: Throwable) {
        addToCache(listOf(UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                .set(UsageEvent.CommonEventData.target_id, thread.name)))
    }

    private val performanceSampleRate: Float
        get() {
            // Everything is sampled on the play-beta flavor
            if ("store" == "play-beta") {
                return 1f
            } else {
                // Parsed from the PerformanceUsageSample config value; the getter has no backing
                // field, so each read consults config again.
                return parseSampleRate(getConfigSetting().PerformanceUsageSample)
            }
        }

    /**
     * A rate of 0 returns false and a rate of 1 returns true without consulting PseudoRandom. Any
     * other rate is scaled to thousandths, so 0.05 becomes the range 1..50 out of 1000, with the
     * decision keyed on the device udid. Rates under 0.001 truncate to an upper bound of 0.
     */
    @JvmStatic
    fun shouldSamplePerformance(): Boolean {
        val rate = performanceSampleRate
        return when {
            rate == 0f -> false
            rate == 1f -> true
            else -> {
                val id = 0
                PseudoRandom.isInPercentRange(id, FlipboardManager.instance.udid, 1000, 1, (rate * 1000).toInt())
            }
        }
    }

    /**
     * Log a performance event.
     *
     * Subject to sampling.
     */
    @JvmStatic
    fun logPerformanceEvent(eventAction: EventAction, type: String?,
                            streamId: String?, sectionId: String?, partnerId: String?,
                            itemPartnerId: String?, url: String?, timeSpent: Long) {
        // Nothing is built when the device falls outside the sample; otherwise the event carries
        // the sample rate and a count of 1 alongside its fields.
        if (shouldSamplePerformance()) {
            val event = UsageEvent.create(eventAction, EventCategory.performance)
            event.set(CommonEventData.type, type)
            event.set(CommonEventData.stream_id, streamId)
            event.set(CommonEventData.section_id, sectionId)
            event.set(CommonEventData.partner_id, partnerId)
            event.set(CommonEventData.item_partner_id, itemPartnerId)
            event.set(CommonEventData.url, url)
            event.set(CommonEventData.time_spent, timeSpent)
            event.set("sample_rate", performanceSampleRate)
            event.set("count", 1)
            event.submit()
        }
    }

    /**
     * Log a performance counter with no additional data.
     *
     * Subject to sampling.
     */
    @JvmStatic
    fun logPerformanceCount(eventAction: EventAction, type: String?) {
        // Same sampling gate as logPerformanceEvent, but only type, count and sample_rate are set.
        if (shouldSamplePerformance()) {
            val event = UsageEvent.create(eventAction, EventCategory.performance)
            event.set(CommonEventData.type, type)
            event.set("count", 1)
            event.set("sample_rate", performanceSampleRate)
            event.submit()
        }
    }

    /** Sends a general usage event of [type]. */
    fun submitEvent(action: UsageEvent.EventAction, type: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit()
    }
}
