/*
 * Answers two questions about the active network from the system ConnectivityManager: whether it
 * is connected, through the older NetworkInfo API, and whether it counts as fast, through its
 * NetworkCapabilities.
 */
package app.progress

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkChecker {

    private fun manager(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun isConnected(context: Context): Boolean = manager(context).activeNetworkInfo?.isConnected == true

    // Wi-Fi and Ethernet count as fast; another link does from 1 Mbit/s down.
    fun isFastConnection(context: Context): Boolean {
        val cm = manager(context)
        // With no active network or no capabilities for it, the link counts as slow.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || caps.linkDownstreamBandwidthKbps >= 1000
    }
}
