/*
 * Builds a lazily created Retrofit client for the ad server whose calls go through two
 * interceptors. The first adds device, user, version, budgeting and advertising-id query
 * parameters to each request URL, and the second records each URL in crash info. The advertising
 * id and its tracking flag are looked up inside the first interceptor and cached in object fields
 * shared by all requests.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.util.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

object FlintClient {

    /**
     * Rises only on a failed lookup, so after three failures with advertisingId still null no more
     * lookups are made.
     */
    private var adIdFetchAttempts: Int = 0

    private val USER_DATA_PROVIDER = Interceptor { chain ->
        val urlBuilder = chain.request().url().newBuilder()
        val userId = FlipboardManager.instance.user.uid
        urlBuilder.addQueryParameter("device", FlipboardApplication.instance.deviceClass)
        urlBuilder.addQueryParameter("user_id", userId)
        urlBuilder.addQueryParameter("model", FlipboardApplication.deviceModel)
        urlBuilder.addQueryParameter("ver", FlipboardApplication.versionName)

        // A stored setting wins; the resource boolean applies only when the key is absent.
        if (FlipboardManager.instance.settingsPreferences.getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.disable_ad_budgeting_default))) {
            urlBuilder.addQueryParameter("disable_budgeting", "true")
        }

        // fetch the advertising id once and keep it, giving up after 3 failed attempts
        if (advertisingId == null && adIdFetchAttempts < 3) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                advertisingId = adInfo.id
                limitAdTracking = adInfo.isLimitAdTrackingEnabled()
            } catch (t: Exception) {
                Log.mainLog.warnException(t)
                adIdFetchAttempts++
            }
        }
        // When every lookup has failed, neither advertising_id nor limit_ad_tracking is added.
        if (advertisingId != null) {
            urlBuilder.addQueryParameter("advertising_id", advertisingId)
            urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
        }
        chain.proceed(chain.request().newBuilder().url(urlBuilder.build()).build())
    }

    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false

    private val CRASH_LOGGER = Interceptor {
        val request = it.request()
        FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url().toString())
        it.proceed(request)
    }

    /**
     * Runs on first access of client, and interceptors run in the order added, so CRASH_LOGGER
     * records the URL with the added query parameters.
     */
    private val clientLazy = lazy {
        val client = NetworkManager.client.newBuilder().apply {
            interceptors().add(USER_DATA_PROVIDER)
            interceptors().add(CRASH_LOGGER)
        }.build()

        createRetrofitBuilder(client)
                .build()
                .create(FlintNetwork::class.java)
    }

    val client: FlintNetwork get() = clientLazy.value

    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder().apply {
            addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            client(client)
            val prefs = FlipboardManager.instance.settingsPreferences
            val baseUrl = prefs.getString("adserver_baseurl", FLPreferenceFragment.getAdServerBaseUrlDefault())
            // Retrofit needs a base URL ending in a slash, so "host/path" becomes "host/path/".
            baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            addConverterFactory(JsonConverter())
        }
    }
}
