/*
 * Keeps one shared location source running for a changing set of listeners and passes its
 * callbacks on to all of them. Callers register through requestListen, which works out whether
 * every listener wants geofencing, rereads the GPS module preference and restarts the supplier
 * when the listener count, that flag or the module changes. start picks an external or an internal
 * supplier. A background thread created in init watches an external supplier and starts an
 * internal backup when the external one stops running, muting the primary's callbacks while the
 * backup runs. Thermal, battery and, under Play Store restrictions, app foreground/background
 * events gate or wake this work; start does nothing until a thermal callback reports an acceptable
 * state, because the flag starts false.
 */
package com.lansalor.client.monitors

import android.location.Location

import androidx.preference.PreferenceManager

import com.lansalor.client.BuildConfig
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.Battery
import com.lansalor.client.utils.AppLifecycleWatcher
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StringUtils

/**
 * As a Kotlin object it is created on first access, which runs init once per process and so starts
 * the worker thread and the thermal registration.
 */
object LocationMonitor: Runnable, BatteryMonitor.BatteryListener, AppLifecycleWatcher.AppLifecycleStateChangedListener,
    ThermalStatusMonitor.ThermalStatusChangeListener {

    /**
     * Each callback runs on the thread that calls the matching inform method of the monitor.
     */
    interface OnLocationChangeListener {
        fun onLocationChange(location: Location)
        fun onLocationStatusChange(active: Boolean)
        fun onLocationError()
    }

    /**
     * Pairs a registered callback with its own geofencing wish; the flag is mutable so a repeated
     * requestListen can update it in place instead of adding a duplicate.
     */
    private class Listener(var locationChangeListener: OnLocationChangeListener, var geofencing: Boolean)

    // ----------------------------------------------------------------------------------------
    private val PLAYSTORE_RESTRICTIONS = BuildConfig.PLAYSTORE_RESTRICTIONS


    // ----------------------------------------------------------------------------------------
    override fun onAppLifecycleForeground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "onAppLifecycleForeground", "${listeners.size} listeners")

        // Foreground and background events only affect the supplier under Play Store restrictions;
        // otherwise location keeps running while the app is hidden.
        if (!PLAYSTORE_RESTRICTIONS) return

        // Listeners survive a background stop, so a non-empty list means the supplier should
        // resume; start still refuses while the thermal state is not ok.
        if (listeners.isNotEmpty()) {
            start()
        }
    }

    // ----------------------------------------------------------------------------------------
    override fun onAppLifecycleBackground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "onAppLifecycleBackground", "${listeners.size} listeners")

        if (!PLAYSTORE_RESTRICTIONS) return

        // Only the suppliers and the battery registration are dropped; the listener list is kept
        // so onAppLifecycleForeground can restart them.
        stop()
    }

    // ----------------------------------------------------------------------------------------
    var isThermallyOk = false




    /**
     * Aggregate geofencing mode: true only when at least one listener is registered and every one
     * of them asked for geofencing; it is recomputed in requestListen and read by start.
     */
    private var geofencing = false


    // ----------------------------------------------------------------------------------------
    override fun onThermalStatusChange(isThermallyOk: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "LocationMonitor", "onThermalStatusChange", "${this.isThermallyOk} > ${isThermallyOk}")
        // Only a real transition triggers a start or stop, so repeated reports of the same state
        // don't tear down the suppliers.
        val isChanged = this.isThermallyOk != isThermallyOk
        this.isThermallyOk = isThermallyOk

        if (isChanged) {
            applyThermalRestrictions()
        }
    }

    // ----------------------------------------------------------------------------------------
    private fun applyThermalRestrictions() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "applyThermalRestrictions", "isThermallyOk=${isThermallyOk} ${listeners.size} listeners")

        // With no listeners nothing is running and start would return anyway, so there is nothing
        // to apply.
        if (listeners.isEmpty()) return

        if (isThermallyOk) {
            LogManager.log(LogManager.LEVEL.INFO, "LocationMonitor", "applyThermalRestrictions", "Start myself")
            start()
        } else {
            LogManager.log(LogManager.LEVEL.WARNING, "LocationMonitor", "applyThermalRestrictions", "Stop myself")
            // Listeners stay registered, so the next transition back to ok restarts through this
            // same method.
            stop()
        }
    }



    // ----------------------------------------------------------------------------------------

    private var MS_SWITCH_TO_BACKUP: Long = 10000
    /**
     * Poll interval of the worker loop in ms (5 s); also used while charging and as the base of
     * the doubling backoff.
     */
    private var PAUSE_DEFAULT: Long = 1000 * 5
    /**
     * Upper bound in ms (60 s) for any loop pause and for the retry delay after runImpl throws.
     */
    private var PAUSE_MAX: Long = 1000 * 60
    /**
     * Passed as the geofencing argument to the primary supplier when every listener wants
     * geofencing.
     */
    private var GEOFENCING_DISPLACEMENT = 100f


    /**
     * Single worker thread executing run(); it is created once in init and never replaced.
     */
    private lateinit var loop: Thread
    /**
     * Last battery state from onBatteryChange; while it is null, pauses keep their non-charging
     * values.
     */
    private var battery: Battery? = null

    /**
     * Primary supplier chosen by start; null after stop.
     */
    private var supplier: LocationSupplier? = null
    /**
     * Internal fallback started by the worker while an external primary is not running; a non-null
     * value also makes the inform methods ignore the primary.
     */
    private var supplierBackup: LocationSupplierGPSInternal? = null
    /**
     * True when start picked the external supplier; only then does runImpl check whether the
     * primary is running.
     */
    private var isExternalPreferred = false

    /**
     * Time in ms when the external primary was last seen running, first set by start; 0 tells
     * runImpl that no supplier is started.
     */
    private var msHeartbeatSupplier: Long = 0

    /**
     * Registered callbacks, with at most one entry per listener because requestListen checks
     * getIndex before adding.
     */
    private var listeners = ArrayList<Listener>()
    /**
     * GPS module preference value read by the last requestListen; a different value on the next
     * call forces a supplier restart.
     */
    private var gpsModuleName = ""

    /**
     * Set to cut a loop pause short; the sleep loops check it once per second and clear it after
     * waking.
     */
    private var wakeup = false


    // ----------------------------------------------------------------------------------------

    init {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "init", "")

        // The thread starts before any listener exists; its loop only polls every 5 s until start
        // sets a heartbeat.
        loop = Thread(this)
        loop.start()

        ThermalStatusMonitor.requestListen(this, true)

        if (PLAYSTORE_RESTRICTIONS) {
            AppLifecycleWatcher.requestListen(this, true)
        }
    }

    // ----------------------------------------------------------------------------------------

    @Synchronized
    fun requestListen(locationChangeListener: OnLocationChangeListener, add: Boolean, geofencing: Boolean) {
        // Synchronized on the object so concurrent registrations can't interleave list changes and
        // restart decisions; removing an unknown listener or re-adding one with the same flag
        // causes no restart unless the module preference changed.
        if (add) {
            LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "requestListen", "Add ${locationChangeListener::class.java.simpleName} ${if (geofencing) "for geofencing" else ""} ")
        } else {
            LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "requestListen", "Remove ${locationChangeListener::class.java.simpleName} ")
        }

        // Count before the change, compared below to choose between a full start/stop and a
        // restart.
        val amount = listeners.size
        val index = getIndex(locationChangeListener)

        if (add) {
            if (index < 0) {
                listeners.add(Listener(locationChangeListener, geofencing))
                LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Add ${locationChangeListener::class.java.simpleName} Geofencing: ${geofencing}")
            } else {
                // Re-adding an existing listener only updates its flag; the count stays the same,
                // so any resulting change in the aggregate flag is handled by the restart branch
                // below.
                val listener = listeners.get(index)
                if (listener.geofencing != geofencing) {
                    LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Change ${locationChangeListener::class.java.simpleName} Geofencing: ${listener.geofencing} > ${geofencing}")
                    listener.geofencing = geofencing
                }
            }
        } else if (index >= 0) {
            listeners.removeAt(index)
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Deleted ${locationChangeListener::class.java.simpleName} Geofencing: ${geofencing}")
        }

        var s = ""
        for (l in listeners.withIndex()) {
            if (l.index > 0) s += ", "
            s += "${l.value.locationChangeListener::class.java.simpleName}(${l.value.geofencing})"
        }
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Listeners: (${s})")

        // Geofencing only if there are listeners and all of them want it
        val geofencingOld = this.geofencing
        // Example: listeners A(true) and B(false) give false; removing B leaves only A(true) and
        // gives true.
        var geofencing = listeners.size > 0
        listeners.forEach {
            if (!it.geofencing) {
                geofencing = false
            }
        }
        this.geofencing = geofencing

        // MainActivity.context must be set before any registration; the !! throws otherwise.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        val gpsModuleNameDefault = MainActivity.context!!.getString(R.string.pref_recording_gps_module_default)
        val gpsModuleNameOld = gpsModuleName
        val gpsModuleNameNew = sharedPreferences.getString(
            MainActivity.context!!.getString(R.string.pref_recording_gps_module_key),
            gpsModuleNameDefault
        )!!
        gpsModuleName = gpsModuleNameNew


        // A count change takes priority over the other triggers: the last removal stops the
        // supplier, any other count change calls start, and start stops the old suppliers itself
        // before creating new ones.
        if (amount != listeners.size) {
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Amount: ${amount} > ${listeners.size} Geofencing: ${geofencing} Module: ${gpsModuleNameNew}")
            if (listeners.isEmpty()) {
                stop()
            } else {
                start()
            }
        } else if (geofencingOld != geofencing) {
            // The listeners are the same but the aggregate geofencing flag flipped, so the
            // supplier is rebuilt with or without the displacement.
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Amount: ${listeners.size} Geofencing: ${geofencingOld} > ${geofencing} Module: ${gpsModuleNameNew}")
            stop()
            start()
        } else if (!gpsModuleNameOld.equals(gpsModuleNameNew)) {
            // Only the module preference changed, for example to an external module, so start must
            // choose the supplier again.
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "requestListen", "Amount: ${listeners.size} Geofencing: ${geofencing} Module: ${gpsModuleNameOld} > ${gpsModuleNameNew}")
            stop()
            start()
        }
    }

    // ----------------------------------------------------------------------------------------

    private fun getIndex(locationChangeListener: OnLocationChangeListener): Int {
        // Linear search by equals; returns the position of the first match, or -1 when the
        // callback isn't registered.
        listeners.forEach {
            if (it.locationChangeListener == locationChangeListener) {
                return listeners.indexOf(it)
            }
        }

        return -1
    }

    // ------------------------------------------------------------------------------------------

    fun informListenersOnLocationChange(supplier: LocationSupplier, location: Location) {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "informListenersOnLocationChange", "")

        // Callbacks from the backup still pass because it is not this.supplier, so until runImpl
        // removes the backup, listeners only get the internal fallback's updates.
        if (supplierBackup != null && supplier == this.supplier) {
            // While the backup supplier is active, ignore the primary supplier
            return
        }

        listeners.forEach {
            it.locationChangeListener.onLocationChange(location)
        }
    }

    // ------------------------------------------------------------------------------------------

    fun informListenersOnLocationStatusChange(supplier: LocationSupplier, active: Boolean) {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "informListenersOnLocationStatusChange", "")

        if (supplierBackup != null && supplier == this.supplier) {
            // While the backup supplier is active, ignore the primary supplier
            return
        }

        listeners.forEach {
            it.locationChangeListener.onLocationStatusChange(active)
        }
    }

    // ------------------------------------------------------------------------------------------

    fun informListenersOnLocationError(supplier: LocationSupplier) {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "informListenersOnLocationError", "")

        if (supplierBackup != null && supplier == this.supplier) {
            // While the backup supplier is active, ignore the primary supplier
            return
        }

        listeners.forEach {
            it.locationChangeListener.onLocationError()
        }
    }

    // ------------------------------------------------------------------------------------------

    fun getCurrentLocation(): Location? {
        // Returns null when nothing is started; otherwise the backup's fix is preferred, and the
        // primary is asked only when there is no backup or it has no fix.
        if (supplier == null) {
            return null
        }

        var location: Location? = null

        location = supplierBackup?.getCurrentLocation()
        if (location == null) {
            location = supplier?.getCurrentLocation()
        }

        return location
    }

    // ------------------------------------------------------------------------------------------

    fun start() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "start", "${listeners.size} listeners isThermallyOk=${isThermallyOk}")

        // An early return leaves running suppliers as they are, so a call blocked here does not
        // stop anything by itself.
        if (listeners.isEmpty()) {
            return
        }

        if (!isThermallyOk) {
            return
        }

        // Suppliers that are still running are stopped before they are replaced.
        supplierBackup?.stop()
        // The backup is cleared before the new primary exists, so callbacks from the new primary
        // are not muted.
        supplierBackup = null
        // The old primary is stopped here, and its reference is overwritten below instead of
        // cleared.
        supplier?.stop()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        val gpsModuleNameDefault = MainActivity.context!!.getString(R.string.pref_recording_gps_module_default)
        // Read fresh here, independently of the gpsModuleName field kept by requestListen.
        val gpsModuleName = sharedPreferences.getString(MainActivity.context!!.getString(R.string.pref_recording_gps_module_key), gpsModuleNameDefault)

        if (geofencing) {
            val autostartGpsDefault = MainActivity.context!!.getString(R.string.pref_recording_autostart_gps_default)
            // In geofencing mode the external module is used only when this preference is exactly
            // "1".
            val useExternal = sharedPreferences.getString(
                MainActivity.context!!.getString(R.string.pref_recording_autostart_gps_key),
                autostartGpsDefault
            )
                .equals("1")

            // Example: a non-default module with autostart "1" selects the external supplier; the
            // same module with any other autostart value falls back to internal.
            if (!gpsModuleName.equals(gpsModuleNameDefault) && useExternal) {
                supplier = LocationSupplierGPSExternal(this, geofencing = GEOFENCING_DISPLACEMENT)
                isExternalPreferred = true
            } else {
                supplier = LocationSupplierGPSInternal(this, geofencing = GEOFENCING_DISPLACEMENT)
                isExternalPreferred = false
            }
        } else {
            // Outside geofencing, any non-default module selects the external supplier.
            if (!gpsModuleName.equals(gpsModuleNameDefault)) {
                supplier = LocationSupplierGPSExternal(this)
                isExternalPreferred = true
            } else {
                supplier = LocationSupplierGPSInternal(this)
                isExternalPreferred = false
            }
        }

        // Battery updates are only needed while a supplier runs; stop unregisters.
        BatteryMonitor.requestListen(this, true)

        supplier?.start()
        // Starts the grace period: runImpl gives the external supplier MS_SWITCH_TO_BACKUP ms from
        // here before starting a backup.
        msHeartbeatSupplier = System.currentTimeMillis()
        // Wakes the worker within about a second, so it checks the new supplier instead of
        // finishing its current pause.
        wakeup = true
    }

    // ------------------------------------------------------------------------------------------

    fun stop() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "stop", "")

        // Clearing the heartbeat makes runImpl treat the monitor as idle on its next pass.
        msHeartbeatSupplier = 0
        supplierBackup?.stop()
        supplierBackup = null
        supplier?.stop()
        supplier = null

        BatteryMonitor.requestListen(this, false)
    }

    // ------------------------------------------------------------------------------------------

    override fun run() {
        LogManager.log(LogManager.LEVEL.INFO, "LocationMonitor", "run", "")

        // runImpl loops forever, so control only comes back here when it throws; the thread then
        // waits and restarts it with a fresh pause.
        while (true) {
            try {
                runImpl()
            } catch (t: Throwable) {
                LogManager.log(LogManager.LEVEL.FATAL, "LocationMonitor", "run", StringUtils.asString(t))

                // Example: after a crash on battery the retry waits 60 s, while charging it waits
                // 5 s, and a wakeup ends the wait early.
                var pause = PAUSE_MAX
                if (battery != null && battery!!.isCharging) {
                    pause = PAUSE_DEFAULT
                }

                val ms = System.currentTimeMillis() + pause
                while (!wakeup && System.currentTimeMillis() < ms) {
                    Thread.sleep(1000)
                }
                wakeup = false
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    private fun runImpl() {
        LogManager.log(LogManager.LEVEL.INFO, "LocationMonitor", "runImpl", "")

        // pause persists across iterations. While waiting with the backup running it doubles from 5 s
        // to 10, 20 and 40 s, then is capped at 60 s.
        var pause = PAUSE_DEFAULT

        while (true) {
            // Idle: no supplier has been started, or stop was called.
            if (msHeartbeatSupplier == 0L) {
                LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "runImpl", "No supplier started")
                pause = PAUSE_DEFAULT
            } else if (isExternalPreferred) {
                if (supplier != null) {
                    if (supplier!!.isRunning()) {
                        // The heartbeat is refreshed on each pass, so the 10 s grace counts from
                        // the last pass that saw the supplier running.
                        msHeartbeatSupplier = System.currentTimeMillis()
                        LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "runImpl", "External supplier is running")

                        // Once the external supplier works again, the backup is stopped and
                        // cleared, which also ends the muting of the primary's callbacks.
                        if (supplierBackup != null) {
                            supplierBackup?.stop()
                            supplierBackup = null
                            pause = PAUSE_DEFAULT
                            LogManager.log(
                                LogManager.LEVEL.INFO, "LocationMonitor", "runImpl",
                                "Internal GPS module is disabled for fallback because external GPS module is working"
                            )
                        }
                    } else {
                        // Example: with the heartbeat at t=0 and the external supplier not
                        // running, a pass at t=8 s only waits, while a pass at t=11 s starts the
                        // backup.
                        if (System.currentTimeMillis() > msHeartbeatSupplier + MS_SWITCH_TO_BACKUP) {
                            if (supplierBackup == null) {
                                LogManager.log(
                                    LogManager.LEVEL.WARNING, "LocationMonitor", "runImpl",
                                    "Internal GPS module used as fallback because external GPS module is not working (yet)"
                                )
                                supplierBackup = LocationSupplierGPSInternal(this, 0f, 2f)
                                supplierBackup!!.start()
                                pause = PAUSE_DEFAULT
                            } else {
                                LogManager.log(
                                    LogManager.LEVEL.TRACE, "LocationMonitor", "runImpl",
                                    "Waiting for external supplier to run while using internal supplier as backup"
                                )
                                pause *= 2
                            }
                        } else {
                            LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "runImpl", "Waiting for external supplier to run")
                        }
                    }
                }
            } else {
                // An internal primary needs no checks, so the loop keeps the short pause.
                LogManager.log(LogManager.LEVEL.TRACE, "LocationMonitor", "runImpl", "Internal supplier used")
                pause = PAUSE_DEFAULT
            }


            // Charging overrides any backoff and keeps polls at 5 s.
            if (battery != null && battery!!.isCharging) {
                pause = PAUSE_DEFAULT
            }

            // The doubling happens before this line, so the cap also keeps pause from growing
            // without bound.
            pause = Math.min(pause, PAUSE_MAX)

            val ms = System.currentTimeMillis() + pause
            // Sleeps in 1 s steps, so a wakeup is noticed within about a second; a pause below 1 s
            // still sleeps a full second.
            while (!wakeup && System.currentTimeMillis() < ms) {
                Thread.sleep(1000)
            }
            // Cleared after every wait, so one wakeup shortens only one pause.
            wakeup = false
        }
    }

    // --------------------------------------------------------------------------------------------

    override fun onBatteryChange(battery: Battery, isChangedOkay: Boolean, isChangedCharging: Boolean) {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitor", "onBatteryChange", "${battery.isCharging}")
        // Stored on every report, so the loop always sees the latest charging state.
        this.battery = battery

        // Only a switch to charging wakes the loop, so it drops to 5 s pauses at once; unplugging
        // takes effect when the current pause ends.
        if (isChangedCharging && battery.isCharging) {
            wakeup = true
        }
    }
}
