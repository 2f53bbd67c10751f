/*
 * Reports cellular connectivity to one optional listener through a ConnectivityManager network
 * callback limited to cellular transport. start registers the callback once and immediately
 * reports whether the active network is cellular. After that, onAvailable reports true, and
 * onLost, onLosing and onUnavailable report false. stop unregisters the callback, and
 * hasRegisteredCallback makes repeated start or stop calls do nothing extra.
 */
package com.lansalor.client.monitors

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager

@SuppressLint("MissingPermission")
object CellularMonitor : ConnectivityManager.NetworkCallback() {

    interface CellularListener {
        fun onCellularChange(isConnected: Boolean)
    }

    private lateinit var networkRequest: NetworkRequest

    private lateinit var connectivityManager: ConnectivityManager
    private var hasRegisteredCallback = false

    /**
     * Only one listener is kept: setting a new one replaces the old one, and null stops
     * notifications.
     */
    private var listener: CellularListener? = null
    fun getListener(): CellularListener? {
        return listener
    }

    fun setListener(listener: CellularListener?) {
        this.listener = listener
    }

    /**
     * Runs on first access to the object and needs MainActivity.context to be set by then,
     * otherwise the !! throws.
     */
    init {
        networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        connectivityManager = MainActivity.context!!.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    public fun start(): Boolean {
        LogManager.log(LogManager.LEVEL.INFO, "CellularMonitor", "start", "$hasRegisteredCallback")

        if (!hasRegisteredCallback) {
            connectivityManager.registerNetworkCallback(networkRequest, this)
            hasRegisteredCallback = true
        }
        // Checks the active default network rather than the cellular network the callback tracks,
        // so with Wi-Fi as default and cellular also up this reports false.
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        val isConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        this.listener?.onCellularChange(isConnected)
        return isConnected
    }

    public fun stop() {
        LogManager.log(LogManager.LEVEL.INFO, "CellularMonitor", "stop", "$hasRegisteredCallback")
        if (!hasRegisteredCallback) {
            return
        }
        connectivityManager.unregisterNetworkCallback(this)
        hasRegisteredCallback = false
    }

    override fun onLost(network: Network?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "CellularMonitor", "onLost", "")

        this.listener?.onCellularChange(false)
    }

    override fun onUnavailable() {
        LogManager.log(LogManager.LEVEL.DEBUG, "CellularMonitor", "onUnavailable", "")

        this.listener?.onCellularChange(false)
    }

    /**
     * A network that is about to be lost is reported as already disconnected.
     */
    override fun onLosing(network: Network?, maxMsToLive: Int) {
        LogManager.log(LogManager.LEVEL.DEBUG, "CellularMonitor", "onLosing", "")

        this.listener?.onCellularChange(false)

    }

    override fun onAvailable(network: Network?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "CellularMonitor", "onAvailable", "")

        this.listener?.onCellularChange(true)
    }


}
