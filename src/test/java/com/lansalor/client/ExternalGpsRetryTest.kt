package com.lansalor.client

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExternalGpsRetryTest : AppTest() {
    @Test
    fun aMissingModuleIsRetriedChargingStartsTheRetryAtOnceAndADroppedLinkWaitsTheFirstStep() {
        val (device, socket) = pairedGpsModule(bonded = false)
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser(Manifest.permission.BLUETOOTH_CONNECT)
        val main = AppHost.launch()
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording }
        Thread.sleep(2000)
        assertFalse("no module to connect to yet", socket.isConnected)

        // the first retry waits 8 s, but charging starting cuts the wait short
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        main.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        AppHost.waitUntil("connected on the retry that charging starts", 3) { socket.isConnected }

        // unplugged, the module sends a line and its link then ends: the retry waits the first step again, 8 s
        main.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        thread { shadowOf(socket).inputStreamFeeder.write(nmea("GPGSV,1,1,01").toByteArray()) }.join()
        AppHost.waitUntil("link dropped", 10) { !socket.isConnected }
        val dropped = System.currentTimeMillis()
        ShadowBluetoothDevice.reset()  // a new connection gets a new socket
        val next = device.createRfcommSocketToServiceRecord(device.uuids[0].uuid)
        AppHost.waitUntil("connected again", 12) { next.isConnected }
        assertTrue(System.currentTimeMillis() - dropped > 6000)
    }
}
