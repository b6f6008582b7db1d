/*
 * Reads the active network from the ConnectivityManager system service; the result, null when
 * there is none, is passed to the wifi and mobile checks.
 */
package flipboard.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

@Suppress("DEPRECATION")
object Connectivity {
    @JvmStatic
    fun getActiveNetworkInfo(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * Null, meaning no active network, gives false here and in isMobile.
     */
    @JvmStatic
    fun isWifi(info: NetworkInfo?): Boolean = info != null && info.type == ConnectivityManager.TYPE_WIFI

    @JvmStatic
    fun isMobile(info: NetworkInfo?): Boolean = info != null && info.type == ConnectivityManager.TYPE_MOBILE
}
