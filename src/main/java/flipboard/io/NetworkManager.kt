/*
 * Holds the shared OkHttp client and the process-wide network state: connectivity, Wi-Fi, a pause
 * flag and the mobile-data setting. ConnectivityReceiver and the pause and resume calls all go
 * through updateConnectionState. That method stores the new state and notifies observers through
 * connectionProxy. canMakeRequests combines this state with the mobile-data setting. The
 * interceptors installed on the client read and update the counters kept here.
 */
package flipboard.io

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.Observable
import flipboard.toolbox.Observer
import flipboard.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NetworkManager {
    private val context: Context = FlipboardApplication.instance
    val log: Log = Log.getLog(Log.defaultEnabled, "network")
    private val debug = false
    private var connected = true
    private var onWifi = false
    /**
     * Starts paused when the app is not in the foreground at initialisation.
     */
    var networkPaused = !AppStateHelper.isInForeground()
        private set
    @JvmStatic
    var metered = false
    val activeRequestCount = AtomicInteger()
    val backgroundRequestCount = AtomicInteger()
    var mobileDataSetting: String? = null
        set(setting) {
            // Only a real change writes preferences and notifies observers. "enabled" or null
            // removes the stored key instead of saving it.
            if (field != setting) {
                field = setting
                val prefs = FlipboardManager.instance.settingsPreferences
                if (setting != null && setting != "enabled") {
                    prefs.edit().putString("mobile_data", setting).apply()
                } else {
                    prefs.edit().remove("mobile_data").apply()
                }
                // Observers receive canMakeRequests and the Wi-Fi state as their two booleans, the
                // same pair that updateConnectionState sends.
                connectionProxy.notifyObservers(canMakeRequests, isWifiConnected)
            }
        }
    private val connectionProxy = Observable.Proxy<NetworkManager, Boolean, Boolean>(this)
    val client: OkHttpClient
    /** A new request builder, for a one-off request through [client]. */
    val requestBuilder: Request.Builder
        get() = Request.Builder()
    /**
     * URLs that LoggingInterceptor is currently recording. Each is added before the response is
     * parsed and removed after the entry is stored.
     */
    val pendingUrls = HashSet<String>()

    private val jobIdChars = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = Random()

    /**
     * Example: connected on cellular with "ondemand" is allowed; with "disabled" it is allowed
     * only on Wi-Fi.
     */
    @JvmStatic
    val isConnectionAllowed: Boolean
        get() = connected && (onWifi || "disabled" != mobileDataSetting)

    val isWifiConnected: Boolean
        get() = connected && onWifi

    val isPaused: Boolean
        get() = networkPaused

    /**
     * True only when connected off Wi-Fi, the setting is "ondemand" and the connection is
     * therefore allowed.
     */
    val isOnDemandOnly: Boolean
        get() = isConnectionAllowed && !isWifiConnected && "ondemand" == mobileDataSetting

    val telephonyManager: TelephonyManager

    init {
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The field starts null, so this first assignment of a non-null value passes the change
        // check. It then writes or clears the preference and notifies observers.
        mobileDataSetting = globalSharedPrefs.getString("mobile_data", "enabled")
        val builder = OkHttpClient.Builder()
            .cookieJar(FlipboardCookieJar())
        val setting = getConfigSetting()
        builder.connectTimeout(setting.NetworkConnectionTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        builder.readTimeout(setting.NetworkReadTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        builder.writeTimeout(setting.NetworkWriteTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        // Index 0 puts the pause check ahead of any other network interceptor. Because it is a
        // network interceptor, responses served from cache never reach it.
        builder.networkInterceptors().add(0, PauseEnforcingInterceptor)
        // Application interceptors run in insertion order, so counting wraps logging. Each sees a
        // call once, even across redirects.
        builder.interceptors().add(RequestCountingInterceptor)
        if (FlipboardApplication.instance.reportBugEnabled) {
            builder.interceptors().add(LoggingInterceptor)
        }

        client = builder.build()

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(ConnectivityReceiver(), filter)
    }

    /**
     * False when offline, when the mobile-data setting blocks cellular, or when paused.
     */
    @JvmStatic
    val canMakeRequests: Boolean
        get() = isConnectionAllowed && !networkPaused

    /**
     * Composing this into an Rx chain marks it as background work. While any such work is
     * subscribed and not yet terminated, PauseEnforcingInterceptor lets requests through even when
     * paused.
     */
    fun <T> allowBackgroundRequest(requestType: String): rx.Observable.Transformer<T, T> {
        return BackgroundRequestTransformer(requestType)
    }

    fun resumeNetwork() {
        // Keeps connectivity and Wi-Fi as they are and clears only the pause flag.
        updateConnectionState(connected, false, onWifi)
    }

    fun pauseNetwork() {
        // Keeps connectivity and Wi-Fi as they are and sets only the pause flag.
        updateConnectionState(connected, true, onWifi)
    }

    /**
     * Synchronized so that comparing and storing the three flags happen together. Observers are
     * notified inside the lock, and only when at least one flag changed.
     */
    @Synchronized
    fun updateConnectionState(connected: Boolean, pause: Boolean, onWifi: Boolean) {
        FlipboardManager.discardString("Set connected: " + connected)

        if (this.connected != connected || this.networkPaused != pause || this.onWifi != onWifi) {
            this.connected = connected
            this.networkPaused = pause
            this.onWifi = onWifi

            connectionProxy.notifyObservers(canMakeRequests, onWifi)
        }
    }

    fun addObserver(obs: Observer<NetworkManager, Boolean, Boolean>) {
        connectionProxy.addObserver(obs)
    }

    fun removeObserver(obs: Observer<NetworkManager, Boolean, Boolean>) {
        connectionProxy.removeObserver(obs)
    }

    @JvmStatic
    fun logWebRequest(url: String) {
        // Beacon-host URLs are left out of the debug log.
        if (!url.startsWith("https://beacon.newsreader.example/")) {
            log.debug("web request: %s", url)
        }
    }

    open class BaseException(msg: String) : IOException(msg)

    /**
     * The message is loaded from app resources when the exception is built.
     */
    class NoNetworkException : NetworkManager.BaseException(FlipboardApplication.instance.resources.getString(R.string.network_not_available))

    fun createRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        /**
         * Setting Accept-Encoding by hand turns off OkHttp's transparent gzip, so these bodies
         * must be decoded with getResponseStream.
         */
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    @Throws(IOException::class)
    fun getResponseStream(response: Response?): InputStream {
        if (debug) {
            if (FlipboardManager.instance.isMainThread) {
                Log.mainLog.warnException(java.io.IOException("warning: opening connection on UI thread"))
            }
        }
        // The permission check comes first, so being offline yields NoNetworkException even for a
        // response already received.
        if (!isConnectionAllowed) {
            throw NoNetworkException()
        }
        if (response == null) {
            throw IOException("null response")
        } else if (response.body() == null) {
            throw IOException("null response entity")
        } else {
            log.debug("request input %s", response.request().url().toString())
            var input = response.body()!!.byteStream()
            val contentEncoding = response.header("Content-Encoding")
            // Matching ignores case: "GZIP" is wrapped in a GZIPInputStream, "deflate" in an
            // InflaterInputStream, and any other encoding such as "br" throws.
            if (contentEncoding != null) {
                if (contentEncoding.equals("gzip", ignoreCase = true)) {
                    input = GZIPInputStream(input)
                } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                    // NOTE: this doesn't consider the situation in which "Content-Encoding: deflate" is actually a raw
                    // deflate stream rather than a zlib deflate stream.
                    input = InflaterInputStream(input)
                } else {
                    throw IOException("unknown content encoding: " + contentEncoding)
                }
            }
            return input
        }
    }

    /**
     * Returns the FL-JOB-ID header, or null when there is no response or no such header.
     */
    fun getJobId(response: Response?): String? {
        if (response != null) {
            return response.header("FL-JOB-ID")
        } else {
            return null
        }
    }

    /**
     * Synchronized around the shared Random. The result is "a-" plus 8 characters drawn from a
     * 36-character alphabet, 10 characters in all, e.g. "a-k3x9qz0m".
     */
    @Synchronized
    fun generateJobId(): String {
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(jobIdChars[random.nextInt(jobIdChars.length)])
        }
        return sb.toString()
    }

    /** The manager, for Java callers. */
    @JvmField
    val instance: NetworkManager = this
}
