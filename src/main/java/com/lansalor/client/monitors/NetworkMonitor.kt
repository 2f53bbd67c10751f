package com.lansalor.client.monitors

import com.lansalor.client.Communicator
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL.DEBUG
import com.lansalor.client.utils.LogManager.LEVEL.INFO
import com.lansalor.client.utils.LogManager.LEVEL.TRACE
import com.lansalor.client.utils.LogManager.LEVEL.WARNING
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.Security
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Singleton object responsible for monitoring network connectivity including Wi-Fi and cellular data.
 *
 * This object manages network change notifications to registered listeners and provides utility functions
 * to check for internet availability and connectivity status.
 */
object NetworkMonitor : WifiMonitor.WifiListener, CellularMonitor.CellularListener {

    /**
     * A list of registered network listeners and their connection states.
     */
    private val listeners = ArrayList<Listener>()

    /**
     * Flag indicating whether Wi-Fi is currently connected.
     */
    var isConnectedWifi = false

    /**
     * Flag indicating whether cellular data is currently connected.
     */
    var isConnectedCellular = false

    // Registers this object as listener of the Wi-Fi and cellular monitors
    init {
        // Registration runs once, when the object is first accessed, so Wi-Fi and cellular
        // callbacks start reaching this object from then on.
        WifiMonitor.listener = this
        CellularMonitor.setListener(this)
    }

    /**
     * Adds or removes a network listener from the monitoring process.
     *
     * If a listener is added, it will be notified of subsequent connectivity changes.
     * Whenever the listener count changes, monitoring is started, or stopped when no listeners remain.
     * Logs the current listener list.
     *
     * @param networkListener The [NetworkListener] to add or remove.
     * @param add True to add the listener; false to remove it.
     */
    @Synchronized
    fun requestListen(
        networkListener: NetworkListener,
        add: Boolean,
    ) {
        LogManager.log(TRACE, "NetworkMonitor", "requestListen", "${if (add) "Add" else "Remove" } ${networkListener::class.java.simpleName}")
        val listenerExisting = getListener(networkListener)
        val amount = listeners.size
        if (add) {
            if (listenerExisting == null) {
                // The starting state comes from the current flags, so the first onNetworkChange
                // for this listener fires only when a later evaluation differs from it.
                listeners.add(Listener(networkListener, isConnected(networkListener)))
            }
        } else {
            if (listenerExisting != null) {
                listeners.remove(listenerExisting)
            }
        }
        var s = ""
        listeners.forEachIndexed { i, l ->
            if (i > 0) {
                s += ", "
            }
            s += l.networkListener::class.java.simpleName
        }
        LogManager.log(DEBUG, "NetworkMonitor", "requestListen","($s) ${if (add) "Added" else "Removed" } ${networkListener::class.java.simpleName}")
        // Adding a duplicate or removing an unknown listener leaves the count unchanged and does
        // nothing. Any real change (for example 1 to 2 or 2 to 1) calls start() again, not only
        // the first add.
        if (amount != listeners.size) {
            LogManager.log(DEBUG, "NetworkMonitor", "requestListen", "$amount > ${listeners.size}")
            if (listeners.isEmpty()) {
                stop()
            } else {
                start()
            }
        }
    }

    /**
     * Returns the internal listener wrapper for a given [NetworkListener].
     *
     * @param networkListener The listener to retrieve.
     * @return A [Listener] object containing the [NetworkListener] and its state, or null if not found.
     */
    private fun getListener(networkListener: NetworkListener): Listener? {
        listeners.forEach {
            // Matching uses equals(), so two listeners that compare equal count as one
            // registration.
            if (it.networkListener == networkListener) {
                return it
            }
        }
        return null
    }

    /**
     * Starts monitoring both Wi-Fi and cellular connectivity.
     *
     * Invoked when there is at least one active listener.
     */
    fun start() {
        LogManager.log(INFO, "NetworkMonitor", "start", "")
        // The flags are refreshed from the monitors' start results; registered listeners are not
        // re-evaluated here.
        isConnectedWifi = WifiMonitor.start()
        isConnectedCellular = CellularMonitor.start()
    }

    /**
     * Stops monitoring Wi-Fi and cellular networks.
     *
     * Invoked when there are no active listeners.
     */
    fun stop() {
        LogManager.log(INFO, "NetworkMonitor", "stop", "")
        WifiMonitor.stop()
        CellularMonitor.stop()
    }

    /**
     * Called when the Wi-Fi network status or connectivity state changes.
     *
     * Updates [isConnectedWifi] and evaluates the connection state for all listeners.
     *
     * @param networkSSID The name of the connected or disconnected Wi-Fi network.
     * @param isConnected True if Wi-Fi is connected, false otherwise.
     */
    override fun onWifiChange(networkSSID: String?, isConnected: Boolean) {
        LogManager.log(DEBUG, "NetworkMonitor", "onWifiChange", "$networkSSID $isConnected")
        isConnectedWifi = isConnected
        // A listener is notified only when its own evaluated state differs from the last one it
        // was given.
        listeners.forEach {
            handleConnectionChange(it)
        }
    }

    /**
     * Called when the cellular network status or connectivity state changes.
     *
     * Updates [isConnectedCellular] and evaluates the connection state for all listeners.
     *
     * @param isConnected True if cellular is connected, false otherwise.
     */
    override fun onCellularChange(isConnected: Boolean) {
        LogManager.log(DEBUG, "NetworkMonitor", "onCellularChange", isConnected.toString())
        isConnectedCellular = isConnected
        listeners.forEach {
            handleConnectionChange(it)
        }
    }

    /**
     * Checks if the device has active internet access.
     *
     * Attempts to resolve a valid host (derived from [Communicator.host]) within the given timeout.
     * If resolution succeeds, internet is assumed to be available.
     *
     * @param timeout Maximum time in milliseconds to wait for the check to complete.
     * @return True if internet is reachable, false otherwise.
     */
    fun hasInternet(timeout: Int): Boolean {
        LogManager.log(DEBUG, "NetworkMonitor", "hasInternet", "")
        var result = false
        val executor = Executors.newSingleThreadExecutor()
        try {
            // The lookup runs on a worker thread so that the timeout bounds InetAddress.getByName,
            // which has no timeout of its own.
            val future = executor.submit(Callable {
                try {
                    var host = Communicator.host
                    if (host.lowercase().startsWith("http")) {
                        val idx = host.indexOf("//") + 2
                        host = host.substring(idx)
                    }
                    // A TTL of 0 turns off the JVM's positive and negative DNS caches so each
                    // check performs a fresh lookup. These are process-wide security properties
                    // and affect all later lookups.
                    Security.setProperty("networkaddress.cache.ttl", "0")
                    Security.setProperty("networkaddress.cache.negative.ttl", "0")
                    InetAddress.getByName(host)
                    LogManager.log(DEBUG, "NetworkMonitor", "hasInternet", "Yes")
                    true
                } catch (e: UnknownHostException) {
                    LogManager.log(DEBUG, "NetworkMonitor", "hasInternet", "No ($e)")
                    false
                }
            })
            // result stays false unless the lookup finishes within the timeout.
            result = future.get(timeout.toLong(), TimeUnit.MILLISECONDS)
            future.cancel(true)
        } catch (e: InterruptedException) {
            LogManager.log(WARNING, "NetworkMonitor", "hasInternet", "Error ($e)")
        } catch (e: ExecutionException) {
            LogManager.log(WARNING, "NetworkMonitor", "hasInternet", "Error ($e)")
        } catch (e: TimeoutException) {
            // A timeout is treated as "no internet", so it is logged as DEBUG rather than WARNING.
            LogManager.log(DEBUG, "NetworkMonitor", "hasInternet", "No ($e)")
        } finally {
            // Ends the worker thread, and interrupts a lookup that is still running.
            executor.shutdownNow()
        }
        return result
    }

    /**
     * Checks if a given listener has an active connection based on its configuration.
     *
     * Wi-Fi is always considered valid if connected.
     * Cellular is only valid if [NetworkListener.getNetworkAllowCellular] returns true.
     *
     * @param listener The network listener to evaluate.
     * @return True if the listener is considered connected, false otherwise.
     */
    fun isConnected(listener: NetworkListener): Boolean {
        val allowCellular = listener.getNetworkAllowCellular()
        // && binds tighter than ||, so this reads as wifi || (allowCellular && cellular). Wi-Fi
        // alone is always enough.
        return isConnectedWifi || allowCellular && isConnectedCellular
    }

    /**
     * Informs the monitor that a listener's salient configuration has changed (e.g., cellular policy).
     * Triggers a connection state re-evaluation if the listener is currently registered.
     *
     * @param networkListener The listener whose configuration changed.
     */
    fun informConfigurationChange(networkListener: NetworkListener) {
        LogManager.log(DEBUG, "NetworkMonitor", "informConfigurationChange", networkListener::class.java.simpleName.toString())
        // Listeners that are not registered are ignored.
        getListener(networkListener)?.let {
            handleConnectionChange(it)
        }
    }

    /**
     * Handles a connection state change for a single listener.
     *
     * Compares the current connection state with the listener's stored state
     * and triggers a notification if a change is detected.
     *
     * @param listener The listener to evaluate and update.
     */
    private fun handleConnectionChange(listener: Listener) {
        LogManager.log(DEBUG, "NetworkMonitor", "handleConnectionChange", listener.networkListener::class.java.simpleName.toString())
        val isConnected = isConnected(listener.networkListener)
        if (listener.isConnected != isConnected) {
            LogManager.log(INFO, "NetworkMonitor", "handleConnectionChange", "${listener.networkListener::class.java.simpleName} isConnected=$isConnected (wifi=$isConnectedWifi cellular=$isConnectedCellular)")
            // The stored state is updated before the callback, so a callback that triggers a
            // re-evaluation sees the new value and is not notified twice.
            listener.isConnected = isConnected
            listener.networkListener.onNetworkChange(isConnected)
        }
    }

    /**
     * Interface defining a network change listener.
     */
    interface NetworkListener {
        /**
         * Indicates whether this listener allows cellular network usage in connectivity checks.
         *
         * @return True if cellular networks are allowed, false otherwise.
         */
        fun getNetworkAllowCellular(): Boolean

        /**
         * Called when the network connectivity status changes.
         *
         * @param isConnected True if the network is connected, false otherwise.
         */
        fun onNetworkChange(isConnected: Boolean)
    }

    /**
     * Internal wrapper representing a registered network listener and its last known state.
     *
     * @property networkListener The registered [NetworkListener] instance.
     * @property isConnected The most recently recorded connection state for this listener.
     */
    private class Listener(
        var networkListener: NetworkListener,
        var isConnected: Boolean = false,
    )
}
