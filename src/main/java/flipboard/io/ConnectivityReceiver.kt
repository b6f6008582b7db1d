/*
 * Listens for connectivity broadcasts and pushes the active network's state into NetworkManager.
 * On each change it records whether the network is metered, connected and on Wi-Fi. It passes
 * these, with the current pause flag, to updateConnectionState, which notifies observers only if
 * something changed.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardUtil
import flipboard.util.reportError

class ConnectivityReceiver internal constructor() : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        FlipboardManager.discardString("Broadcast: " + action)
        if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
            var connMgr: ConnectivityManager? = null
            try {
                connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (connMgr != null) {
                NetworkManager.metered = connMgr.isActiveNetworkMetered()
                val activeNetworkInfo = connMgr.getActiveNetworkInfo()
                val wifiConnected = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI

                var connected = activeNetworkInfo != null && activeNetworkInfo.isConnected()
                FlipboardManager.discardString("Connected: " + connected)

                // The pause flag is passed back unchanged, so a connectivity change does not pause
                // or resume the network.
                NetworkManager.updateConnectionState(connected, NetworkManager.networkPaused, wifiConnected)
            } else {
                reportError(IllegalStateException("ConnectivityManager is null"), FlipboardUtil.ErrorSeverity.INFO)
                // Without a ConnectivityManager the state is assumed connected and not on Wi-Fi,
                // so requests stay allowed unless the mobile-data setting is "disabled".
                NetworkManager.updateConnectionState(true, NetworkManager.networkPaused, false)
            }
        }
    }
}
