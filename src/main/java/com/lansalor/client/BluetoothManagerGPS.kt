/*
 * Feeds each line read from the Bluetooth link to an NMEA parser and passes any location it yields
 * to the listener.
 */
package com.lansalor.client

import android.location.Location
import android.location.LocationListener
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.NMEAParser
import java.io.IOException

class BluetoothManagerGPS (locationListener: LocationListener) :
    BluetoothManager(locationListener) {

    private var nmeaParser: NMEAParser? = null

    @Throws(IOException::class)
    override fun initializeDevice() {
    }

    override fun onMessageReceived(line: String?) {
        if (line == null) {
            return
        }
        // Created on the first non-null line, named after the device connected then, and kept
        // across later reconnects.
        if (nmeaParser == null) {
            nmeaParser = NMEAParser(device!!.name)
        }

        LogManager.log(
            LogManager.LEVEL.TRACE,
            "BluetoothManagerGPS",
            "onMessageReceived",
            line
        )
        // Parse errors are logged and swallowed, so one bad sentence does not drop the link.
        try {
            val location: Location? = nmeaParser!!.parse(line)
            if (location != null) {
                locationListener.onLocationChanged(location)
            }
        } catch (e: Exception) {
            LogManager.log(
                LogManager.LEVEL.WARNING,
                "BluetoothManagerGPS",
                "onMessageReceived",e.toString()

            )
        }
    }
}
