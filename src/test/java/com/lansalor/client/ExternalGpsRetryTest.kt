package com.lansalor.client

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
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

        // the first retry waits 8 s, but charging starting cuts the wait short; the module is paired but offers
        // no service yet, and that attempt waits its back-off too
        val service = device.uuids
        shadowOf(device).setUuids(arrayOf())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        main.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        fun attemptsWithoutService() = ShadowLog.getLogsForTag("APP_LANSALOR").count { it.msg.contains("Not any paired device found") }
        AppHost.waitUntil("the attempt that charging starts", 3) { attemptsWithoutService() > 0 }
        Thread.sleep(1000)
        assertEquals(1, attemptsWithoutService())
        shadowOf(device).setUuids(service)
        AppHost.waitUntil("connected on the next retry, 4 s later while charging", 6) { socket.isConnected }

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
