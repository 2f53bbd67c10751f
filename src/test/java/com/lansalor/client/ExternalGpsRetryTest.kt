package com.lansalor.client

import android.Manifest
import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalGpsRetryTest : AppTest() {
    @Test
    fun aMissingModuleIsRetriedUntilItIsPaired() {
        val (device, socket) = pairedGpsModule(bonded = false)
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser(Manifest.permission.BLUETOOTH_CONNECT)
        val main = AppHost.launch()
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording }
        Thread.sleep(2000)
        assertFalse("no module to connect to yet", socket.isConnected)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        AppHost.waitUntil("connected on a retry", 30) { socket.isConnected }
    }
}
