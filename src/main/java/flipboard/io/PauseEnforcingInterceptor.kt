/*
 * Fails requests with an IOException while the network is paused and the EnforceNetworkPaused
 * config is set, unless background requests started through allowBackgroundRequest are active.
 * Example: paused with a count of 0 fails, while paused with a count of 1 proceeds.
 */
package flipboard.io

import flipboard.service.ConfigManager
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal object PauseEnforcingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val count = NetworkManager.backgroundRequestCount.get()
        val request = chain.request()
        if (NetworkManager.isPaused && ConfigManager.getConfigSetting().EnforceNetworkPaused) {
            NetworkManager.log.debug("Background request count is %s (%s)", count,
                    request.url().toString())

            // Note: current strategy allows all requests to go through while background
            // requests are in progress.
            if (NetworkManager.isPaused && count <= 0) {
                throw IOException("Network is paused")
            }
        }
        return chain.proceed(request)
    }

}
