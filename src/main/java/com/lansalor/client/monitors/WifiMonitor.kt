/*
 * Watches Wi-Fi connectivity through a ConnectivityManager network callback filtered to the Wi-Fi
 * transport and passes the current SSID and a connected flag to one listener. start registers the
 * callback once, then reports the current state at once and returns it; stop unregisters.
 * onAvailable reports connected, while onLost, onLosing and onUnavailable report disconnected.
 * MainActivity.context must be set when the object is first accessed.
 */
package com.lansalor.client.monitors

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager

object WifiMonitor : ConnectivityManager.NetworkCallback() {
    interface WifiListener {
        fun onWifiChange(networkSSID : String?, isConnected: Boolean)
    }

    /**
     * Only one listener; setting it replaces the previous one, and it should be set before start
     * to receive the first report.
     */
    var listener : WifiListener? = null

    /**
     * ConnectivityManager rejects registering the same callback object twice, so this guards start
     * and stop.
     */
    private var hasRegisteredCallback = false
    private val wifiManager = MainActivity.context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val networkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
    private val connectivityManager =  MainActivity.context!!.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun start() : Boolean {
        LogManager.log(LogManager.LEVEL.INFO, "WifiMonitor", "start", "$hasRegisteredCallback")
        if(!hasRegisteredCallback) {
            connectivityManager.registerNetworkCallback(networkRequest, this)
            hasRegisteredCallback = true
        }
        val activeNetwork: Network? = connectivityManager.activeNetwork
        val caps = activeNetwork?.let { connectivityManager.getNetworkCapabilities( it )}
        // True only when the active (default) network is Wi-Fi; Wi-Fi that is connected but not
        // the default network gives false.
        val isConnected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        // The SSID comes from WifiManager, separately from the network checked above.
        listener?.onWifiChange(wifiManager.connectionInfo.ssid, isConnected)
        return isConnected
    }

    fun stop() {
        LogManager.log(LogManager.LEVEL.INFO, "WifiMonitor", "stop", "$hasRegisteredCallback")
        if(!hasRegisteredCallback){
            return
        }
        if(hasRegisteredCallback) {
            connectivityManager.unregisterNetworkCallback(this)
        }
        hasRegisteredCallback = false
    }

    override fun onLost(network: Network) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "WifiMonitor",
            "onLost",
            "${wifiManager.connectionInfo.ssid}"
        )
        // Network callbacks arrive on a ConnectivityManager thread, not the main thread, so the
        // listener must handle that.
        listener?.onWifiChange(wifiManager.connectionInfo.ssid, false)
    }

    override fun onUnavailable() {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "WifiMonitor",
            "onUnavailable",
            "${wifiManager.connectionInfo.ssid}"
        )
        listener?.onWifiChange(wifiManager.connectionInfo.ssid, false)
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "WifiMonitor",
            "onLosing",
            "${wifiManager.connectionInfo.ssid}"
        )
        // Reported as disconnected although the network may still carry traffic for up to
        // maxMsToLive milliseconds.
        listener?.onWifiChange(wifiManager.connectionInfo.ssid, false)
    }

    override fun onAvailable(network: Network) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "WifiMonitor",
            "onAvailable",
            "${wifiManager.connectionInfo.ssid}"
        )
        // The SSID is read when the callback fires.
        listener?.onWifiChange(wifiManager.connectionInfo.ssid, true)
    }
}
