/*
 * Decides connectivity from the transport types that the active network reports.
 */
package app.stats.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Utilities for checking the current network state.
 */
object NetworkUtils {

    /**
     * Returns `true` if the device currently has an active network connection
     * (Wi-Fi, cellular, or Ethernet), or if no connectivity service is available.
     */
    fun isOnline(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // No active network or no capabilities gives false, as does a network whose only
        // transports are outside the three listed.
        val isOnline = connManager.getNetworkCapabilities(connManager.activeNetwork)?.let { capabilities ->
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
        return isOnline
    }
}
