package com.lansalor.client

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalGpsRetryTest : AppTest() {
    @Test
    fun aMissingModuleIsRetriedAndChargingStartsTheRetryAtOnce() {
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
    }
}
