/*
 * Keeps a serial Bluetooth link to one paired module open on its own thread and hands every line
 * read from it to a subclass. run calls runImpl over and over. runImpl finds the module named in
 * the default shared preferences, opens an RFCOMM socket and its streams, lets the subclass
 * initialise the device, then reads lines until cont is cleared or something throws. Any throw
 * reaches run, which waits a growing pause before the next attempt, and onBatteryChange can end
 * that wait early through wakeup. msLastMessage ties together the read loop, the back-off and
 * isRunning, and the companion members look up paired devices by name.
 */
package com.lansalor.client

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.SharedPreferences
import android.location.LocationListener
import android.os.ParcelUuid
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.Battery
import com.lansalor.client.monitors.BatteryMonitor
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL
import com.lansalor.client.utils.StringUtils
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * Subclasses supply initializeDevice and onMessageReceived; start() runs the connect, read and
 * retry loop on this thread, and clearing cont from elsewhere ends it once the current read or
 * wait returns.
 */
abstract class BluetoothManager(protected val locationListener: LocationListener) :
    Thread("BluetoothManager"),
    BatteryMonitor.BatteryListener {
    /**
     * This stream, bufferedReader and socket are non-null only from their creation in runImpl
     * until its cleanup, which closes and clears all three.
     */
    private var dataOutputStream: DataOutputStream? = null
    protected var device: BluetoothDevice? = null
    /**
     * The last state passed to onBatteryChange; while it is still null, the retry pause is never
     * shortened for charging.
     */
    private var battery: Battery? = null
    private var bufferedReader: BufferedReader? = null
    /**
     * Zero means no live link; otherwise it holds the time in milliseconds of connecting or of the
     * last line read.
     */
    private var msLastMessage: Long = 0
    private var socket: BluetoothSocket? = null
    /**
     * Set by onBatteryChange when charging starts and cleared by run after each wait, so one
     * plug-in event ends at most one wait.
     */
    @Volatile private var wakeup = false
    private val MS_MAX_MESSAGE_RECEIVED = 2000L
    /**
     * Retry pauses double from this 4 s base up to the 15 min cap in PAUSE_MAX.
     */
    private val PAUSE_DEFAULT = 4000L
    private val PAUSE_MAX = 900000L
    /**
     * Checked between lines read, between one-second sleeps and before each reconnect.
     */
    @Volatile var cont = true

    public override fun run() {
        LogManager.log(LEVEL.INFO, "BluetoothManager", "run", "Start")
        BatteryMonitor.requestListen(this, true)
        var pause = PAUSE_DEFAULT
        // Each pass tries one connection; runImpl returns normally only after cont is cleared, so
        // every other outcome comes through the catch.
        while (cont) {
            try {
                runImpl()
            } catch (t: Throwable) {
                LogManager.log(
                    LEVEL.ERROR,
                    "BluetoothManager",
                    "run",
                    StringUtils.asString(t)
                )
                // Back off exponentially; start over after a working connection or while charging
                if (msLastMessage > 0L) {
                    pause = PAUSE_DEFAULT
                }
                msLastMessage = 0L
                // Trace: repeated failures with no link wait 8 s, 16 s, 32 s and so on, hitting
                // the 900 s cap on the eighth doubling; a failure after a working link resets to 4
                // s and so waits 8 s.
                pause = Math.min(2L * pause, PAUSE_MAX)
                val currentBattery = battery
                // While charging, the wait is the 4 s base no matter how many failures came
                // before.
                if (currentBattery != null && currentBattery.isCharging) {
                    pause = PAUSE_DEFAULT
                }
                val retryAt = System.currentTimeMillis() + pause
                // Sleeping in 1 s steps lets a cleared cont or a charging wakeup end the wait
                // within about a second instead of after the full pause.
                while (cont && !wakeup && System.currentTimeMillis() < retryAt) {
                    Thread.sleep(1000L)
                }
                wakeup = false
            }
        }
        BatteryMonitor.requestListen(this, false)
        LogManager.log(LEVEL.INFO, "BluetoothManager", "run", "End")
    }

    @Throws(Exception::class)
    private fun runImpl() {
        LogManager.log(LEVEL.DEBUG, "BluetoothManager", "runImpl", "Start")
        // MainActivity.context must be set before this runs; if it is null, the throw goes through
        // run's back-off like any other failure.
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            MainActivity.context!!
        )
        val gpsModuleName =
            sharedPreferences.getString(
                MainActivity.context!!.getString(R.string.pref_recording_gps_module_key),
                ""
            )
        // Stored in the protected field so subclasses can read the connected device's name.
        device = getPairedDevice(gpsModuleName)
        if (device == null) {
            throw Exception("Module '$gpsModuleName' not found")
        } else {
            val upperName = device!!.name.toUpperCase()
            // The name is upper-cased first, so any case of the substring matches.
            if (upperName.contains("OBD")) {
                TODO("Not implemented for OBD")
            } else {
                val uuids: Array<ParcelUuid?> = device!!.uuids
                if (uuids.size == 0) {
                    LogManager.log(
                        LEVEL.WARNING,
                        "BluetoothManager",
                        "runImpl",
                        "Not any paired device found"
                    )
                    // Thrown so that run waits its back-off before the next attempt.
                    throw Exception("Module '$gpsModuleName' offers no service")
                } else {
                    // Only the first advertised service UUID is used.
                    val uuid = uuids[0]!!.uuid
                    // Each step below logs its IOException with its own message and rethrows it to
                    // the outer catch, which closes whatever was opened so far.
                    try {
                        try {
                            socket = device!!.createRfcommSocketToServiceRecord(uuid)
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error creating socket: $e"
                            )
                            throw e
                        }
                        try {
                            socket!!.connect()
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error opening socket: $e"
                            )
                            throw e
                        }
                        try {
                            bufferedReader =
                                BufferedReader(InputStreamReader(socket!!.inputStream))
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error opening inputstream on socket: $e"
                            )
                            throw e
                        }
                        try {
                            dataOutputStream = DataOutputStream(socket!!.outputStream)
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error opening outputstream on socket: $e"
                            )
                            throw e
                        }
                        try {
                            initializeDevice()
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error initialising device: $e"
                            )
                            throw e
                        }
                        LogManager.log(LEVEL.INFO, "BluetoothManager", "runImpl", "Connected")
                        // Set before the first line arrives, so a link that connects but fails on
                        // its first read still counts as having worked.
                        msLastMessage = System.currentTimeMillis()
                        locationListener.onProviderEnabled(device!!.name)
                        while (cont) {
                            val line: String?
                            try {
                                // readLine blocks until a line or end of stream; every return,
                                // null included, refreshes msLastMessage and goes to
                                // onMessageReceived.
                                line = bufferedReader!!.readLine()
                                msLastMessage = System.currentTimeMillis()
                                onMessageReceived(line)
                            } catch (e: IOException) {
                                LogManager.log(
                                    LEVEL.WARNING,
                                    "BluetoothManager",
                                    "runImpl",
                                    "Error while reading: $e"
                                )
                                throw e
                            }
                        }
                        LogManager.log(LEVEL.INFO, "BluetoothManager", "runImpl", "End")
                    } catch (t: Throwable) {
                        LogManager.log(
                            LEVEL.DEBUG,
                            "BluetoothManager",
                            "runImpl",
                            "Cleanup: Start"
                        )
                        // Each resource is closed in its own try, so one failing close does not
                        // skip the rest, and the field is nulled either way so the next attempt
                        // starts with nothing open.
                        if (bufferedReader != null) {
                            try {
                                bufferedReader!!.close()
                            } catch (e: IOException) {
                                LogManager.log(
                                    LEVEL.WARNING,
                                    "BluetoothManager",
                                    "runImpl",
                                    "Error closing inputstream: $e"
                                )
                            } finally {
                                bufferedReader = null
                            }
                        }
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream!!.close()
                            } catch (e: IOException) {
                                LogManager.log(
                                    LEVEL.WARNING,
                                    "BluetoothManager",
                                    "runImpl",
                                    "Error closing outputstream: $e"
                                )
                            } finally {
                                dataOutputStream = null
                            }
                        }
                        if (socket != null) {
                            try {
                                socket!!.close()
                            } catch (e: IOException) {
                                LogManager.log(
                                    LEVEL.WARNING,
                                    "BluetoothManager",
                                    "runImpl",
                                    "Error closing socket: $e"
                                )
                            } finally {
                                socket = null
                            }
                        }
                        // msLastMessage is left for run, which resets the back-off when a link had
                        // worked and then clears it.
                        LogManager.log(
                            LEVEL.DEBUG,
                            "BluetoothManager",
                            "runImpl",
                            "Cleanup: End"
                        )
                        // Rethrown so run sees the failure and applies its pause.
                        throw t
                    }
                    // Reached only after cont is cleared; this repeats the failure-path cleanup.
                    LogManager.log(LEVEL.DEBUG, "BluetoothManager", "runImpl", "Cleanup: Start")
                    if (bufferedReader != null) {
                        try {
                            bufferedReader!!.close()
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error closing inputstream: $e"
                            )
                        } finally {
                            bufferedReader = null
                        }
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream!!.close()
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error closing outputstream: $e"
                            )
                        } finally {
                            dataOutputStream = null
                        }
                    }
                    if (socket != null) {
                        try {
                            socket!!.close()
                        } catch (e: IOException) {
                            LogManager.log(
                                LEVEL.WARNING,
                                "BluetoothManager",
                                "runImpl",
                                "Error closing socket: $e"
                            )
                        } finally {
                            socket = null
                        }
                    }
                    // Zero makes isRunning report false right after a clean stop.
                    msLastMessage = 0L
                    LogManager.log(LEVEL.DEBUG, "BluetoothManager", "runImpl", "Cleanup: End")
                }
            }
        }
    }

    @Throws(IOException::class)
    abstract fun initializeDevice()

    @Throws(IOException::class)
    abstract fun onMessageReceived(line: String?)

    @Throws(IOException::class)
    protected open fun writeToDevice(line: String) {
        LogManager.log(LEVEL.DEBUG, "BluetoothManager", "writeToDevice", line)
        try {
            dataOutputStream!!.writeBytes(line)
            dataOutputStream!!.write(13)
        } catch (e: IOException) {
            LogManager.log(LEVEL.WARNING, "BluetoothManager", "writeToDevice", "Error: $e")
            throw e
        }
    }

    val isRunning: Boolean
        get() {
            // Example: last line at 10,000 ms and now 11,500 gives 1,500, so true; at 12,500 it
            // gives 2,500, so false. With msLastMessage at 0 the delta is the whole clock value,
            // so false.
            val delta = System.currentTimeMillis() - msLastMessage
            return delta < MS_MAX_MESSAGE_RECEIVED
        }

    override fun onBatteryChange(battery: Battery, isChangedOkay: Boolean, isChangedCharging: Boolean) {
        LogManager.log(
            LEVEL.DEBUG,
            "BluetoothManager",
            "onBatteryChange",
            battery.isCharging.toString()
        )
        this.battery = battery
        // Only a change into charging sets wakeup; any other change just updates the stored
        // battery.
        if (isChangedCharging && battery.isCharging) {
            wakeup = true
        }
    }

    companion object {
        val pairedDevices: Set<BluetoothDevice>
            get() {
                LogManager.log(
                    LEVEL.DEBUG,
                    "BluetoothManager",
                    "getPairedDevices",
                    "getPairedDevices"
                )
                // A missing or disabled adapter throws inside this try, is logged, and yields an
                // empty set, so callers see no devices rather than an exception.
                return try {
                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    if (bluetoothAdapter == null) {
                        throw Exception("cannot list Bluetooth devices because Bluetooth not supported")
                    } else if (!bluetoothAdapter.isEnabled) {
                        throw Exception("cannot list Bluetooth devices because Bluetooth disabled")
                    } else {
                        bluetoothAdapter.bondedDevices
                    }
                } catch (e: Exception) {
                    LogManager.log(
                        LEVEL.WARNING,
                        "BluetoothManager",
                        "getPairedDevices",
                        e.toString()
                    )
                    setOf()
                }
            }
        val pairedDevicesNames: List<String>
            get() {
                val devices = pairedDevices
                val deviceNames = ArrayList<String>()
                // Names follow the set's iteration order, and duplicates are kept.
                val iterator = devices.iterator()
                while (iterator.hasNext()) {
                    val name = iterator.next().name
                    deviceNames.add(name)
                }
                return deviceNames
            }

        fun getPairedDevice(deviceName: String?): BluetoothDevice? {
            LogManager.log(
                LEVEL.DEBUG,
                "BluetoothManager",
                "getPairedDevice",
                "getPairedDevice"
            )
            val devices = pairedDevices
            val iterator = devices.iterator()
            var device: BluetoothDevice
            var name: String?
            do {
                if (!iterator.hasNext()) {
                    return null
                }
                device = iterator.next()
                name = device.name
            } while (!name.equals(deviceName, true))
            return device
        }
    }

}
