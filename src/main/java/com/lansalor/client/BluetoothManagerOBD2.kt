/*
 * Sends a fixed AT setup sequence after connecting and answers every received line with three
 * fixed requests.
 */
package com.lansalor.client

import android.location.LocationListener
import java.io.IOException

class BluetoothManagerOBD2(locationListener: LocationListener) :
    BluetoothManager(locationListener) {

    @Throws(IOException::class)
    override fun initializeDevice() {
        writeToDevice("AT E0") // Turn off Echo
        writeToDevice("AT I")
        writeToDevice("AT AL")
        writeToDevice("AT SP 00")
        writeToDevice("AT DP")
    }

    @Throws(IOException::class)
    override fun onMessageReceived(line: String?) {
        // Any received line, null included, triggers these three writes.
        writeToDevice("010C")
        writeToDevice("0A")
        writeToDevice("0B")
    }
}
