/*
 * Tracks charging and low-battery state through a broadcast receiver on the application context
 * and pushes every update to registered listeners. requestListen edits the listener list and so
 * decides when the receiver is live. onReceive merges each incoming intent with the previous
 * Battery snapshot, builds a new one, tells listeners which of the two flags changed, and only
 * then stores it in battery.
 */
package com.lansalor.client.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.lansalor.client.ThisApplication
import com.lansalor.client.model.app.Battery
import com.lansalor.client.utils.LogManager

object BatteryMonitor : BroadcastReceiver() {
    interface BatteryListener {

        fun onBatteryChange(battery: Battery, isChangedOkay: Boolean, isChangedCharging: Boolean)
    }

    /**
     * Listeners are notified in registration order, and no listener is ever held twice.
     */
    private val listeners = ArrayList<BatteryListener>()

    /**
     * Last snapshot built by onReceive; null until the first broadcast arrives, and not cleared by
     * stop(), so it keeps its value after the receiver is unregistered.
     */
    var battery: Battery? = null


    init {
        LogManager.log(LogManager.LEVEL.DEBUG, "BatteryMonitor", "init", "")
    }

    /**
     * Synchronized so that concurrent add and remove calls see a consistent list size when
     * deciding to start or stop. Adding a listener already present or removing an absent one
     * leaves the size unchanged, so the receiver is neither started nor stopped.
     */
    @Synchronized
    fun requestListen(listener: BatteryListener, add: Boolean) {

        LogManager.log(
            LogManager.LEVEL.TRACE, "BatteryMonitor", "requestListen",
            "${(if (add) "Add" else "Remove")} ${listener::class.java.simpleName} "
        )
        val oldNum = listeners.size
        if (add) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        } else {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
        // Builds a comma-separated list of listener class names for the log, for example "A, B".
        var listStr = ""
        listeners.forEachIndexed { idx, lis ->
            if (idx > 0) listStr += ", "
            listStr += lis::class.java.simpleName
        }
        LogManager.log(
            LogManager.LEVEL.DEBUG, "BatteryMonitor", "requestListen",
            "($listStr) ${if (add) "Added" else "Removed"} ${listener::class.java.simpleName}"
        )


        // Example: oldNum 0, adding a first listener gives size 1 and calls start(); oldNum 1,
        // removing that listener gives size 0 and calls stop().
        if (oldNum != listeners.size) {
            LogManager.log(
                LogManager.LEVEL.DEBUG, "BatteryMonitor", "requestListen",
                "$oldNum > ${listeners.size}"
            )
            // The first listener registers the receiver and the last one leaving unregisters it.
            if (listeners.isEmpty()) {
                stop()
            } else if (oldNum == 0) {
                start()
            }
        }


    }


    /**
     * Subscribes to five battery and power actions; ACTION_BATTERY_CHANGED is a sticky broadcast,
     * so its current value normally reaches onReceive soon after registering, which gives
     * listeners an initial state.
     */
    private fun start() {
        LogManager.log(LogManager.LEVEL.INFO, "BatteryMonitor", "start", "")


        val intentFilter = IntentFilter().apply {
            addAction(
                Intent.ACTION_BATTERY_CHANGED
            )
            addAction(
                Intent.ACTION_BATTERY_LOW
            )
            addAction(
                Intent.ACTION_BATTERY_OKAY
            )
            addAction(
                Intent.ACTION_POWER_CONNECTED
            )
            addAction(
                Intent.ACTION_POWER_DISCONNECTED
            )
        }
        ThisApplication.instance.applicationContext.registerReceiver(
            this,
            intentFilter
        )


    }

    /**
     * Reached only when the list drops from non-empty to empty, so a matching start() has always
     * run before it.
     */
    private fun stop() {
        LogManager.log(LogManager.LEVEL.INFO, "BatteryMonitor", "stop", "")
        ThisApplication.instance.unregisterReceiver(this)

    }

    /**
     * Every broadcast yields a new Battery: any flag that the action does not set is carried over
     * from the previous snapshot, or is false when there is none.
     */
    override fun onReceive(context: Context, intent: Intent) {
        LogManager.log(LogManager.LEVEL.DEBUG, "BatteryMonitor", "onReceive", "")

        var isCharging = battery?.isCharging ?: false
        var isOkay = battery?.isOkay ?: false

        when (intent.action) {
            Intent.ACTION_BATTERY_LOW -> {
                LogManager.log(LogManager.LEVEL.INFO, "BatteryMonitor", "onReceive", "ACTION_BATTERY_LOW")
                isOkay = false
            }
            Intent.ACTION_BATTERY_OKAY -> {
                LogManager.log(LogManager.LEVEL.INFO, "BatteryMonitor", "onReceive", "ACTION_BATTERY_OKAY")
                isOkay = true
            }
            Intent.ACTION_POWER_CONNECTED -> {
                LogManager.log(LogManager.LEVEL.INFO, "BatteryMonitor", "onReceive", "ACTION_POWER_CONNECTED")
                isCharging = true
            }
            Intent.ACTION_POWER_DISCONNECTED -> {
                LogManager.log(
                    LogManager.LEVEL.INFO,
                    "BatteryMonitor",
                    "onReceive",
                    "ACTION_POWER_DISCONNECTED"
                )
                isCharging = false
            }
            Intent.ACTION_BATTERY_CHANGED -> {

                // A missing status reads as -1 and counts as not charging, while FULL counts as
                // charging, so a device at 100% on the charger reports isCharging true.
                val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                isCharging =
                    status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                // A missing low-battery extra (before Android 9) counts as not low.
                isOkay = !intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false)
                LogManager.log(
                    LogManager.LEVEL.INFO,
                    "BatteryMonitor",
                    "onReceive",
                    "ACTION_BATTERY_CHANGED isCharging=$isCharging isLow=${!isOkay}"
                )
            }
            else -> {
                // Any other action still builds a new snapshot from the carried-over flags, so
                // listeners are notified with both change flags false unless battery was null.
                LogManager.log(
                    LogManager.LEVEL.INFO,
                    "BatteryMonitor",
                    "onReceive",
                    intent.action.toString()
                )
            }
        }
        val newBattery = Battery(System.currentTimeMillis(), isCharging, isOkay)

        // With no previous state, both count as changed
        val isChangedOkay = battery?.isOkay != newBattery.isOkay
        val isChangedCharging = battery?.isCharging != newBattery.isCharging

        // Listeners run before battery is replaced, so reading BatteryMonitor.battery inside
        // onBatteryChange still returns the previous snapshot.
        listeners.forEach {
            it.onBatteryChange(newBattery, isChangedOkay, isChangedCharging)
        }
        battery = newBattery


    }


}
