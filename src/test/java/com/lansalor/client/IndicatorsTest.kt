/*
 * Drives the main screen's indicators with simulated system input. Rotation-vector samples sent
 * through the shadow sensor manager set the HorizonView's pitch, roll and colour, and a strong
 * tilt shows a toast. Sticky battery broadcasts raise the low-battery dialog or the not-charging
 * toast. The horizon's values are private, so they are read by reflection.
 */
package com.lansalor.client

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import com.lansalor.client.monitors.BatteryMonitor
import com.lansalor.client.ui.HorizonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IndicatorsTest : AppTest() {
    /**
     * Reads a private int field by name. Renaming the field breaks this at run time, not at
     * compile time.
     */
    private fun field(view: HorizonView, name: String) =
        HorizonView::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(view)

    @Test
    fun theRotationSensorMovesTheHorizonAndATiltShowsTheHint() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is added before launch, so it already exists when the screen looks it up.
        shadowOf(sensors).addSensor(rotation)
        AppHost.returningUser()
        val main = AppHost.launch()
        val horizon = main.findViewById<HorizonView>(R.id.view_horizon)

        fun sample(vector: FloatArray) {
            // Samples are spaced at least 150 ms apart in real time.
            Thread.sleep(150)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(vector)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build())
            shadowOf(Looper.getMainLooper()).idle()
        }
        // upright in portrait, then one sample tilted 40 degrees forward shows at once
        sample(floatArrayOf(0.5f, 0.5f, -0.5f))
        assertEquals(listOf(0, 90), listOf(field(horizon, "pitch"), field(horizon, "roll")))
        assertEquals(main.getColor(R.color.horizon_ok), field(horizon, "colorHorz"))

        // The three values are the vector part of a unit quaternion, and Android derives the
        // fourth. 0.4226 is sin 25°, a 50° turn about x from flat, which is 40° short of upright
        // and reads as pitch -40.
        sample(floatArrayOf(0.4226f, 0f, 0f))
        assertEquals(-40, field(horizon, "pitch"))
        assertEquals(main.getColor(R.color.horizon_bad), field(horizon, "colorHorz"))
        assertEquals(main.getString(R.string.recorder_horizon), ShadowToast.getTextOfLatestToast())
        AppHost.controller.pause() // the screen is left and stops listening to the battery, whose monitor outlives this test
    }

    @Test
    fun aLowBatteryShowsItsDialogAndUnpluggingAToast() {
        val main = AppHost.recording()
        val app = RuntimeEnvironment.getApplication()
        // the screen and the location monitor both listen, through one registration
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver === BatteryMonitor })
        // Sticky broadcasts are also handed to receivers that register later. The low extra is
        // only added when a value is given, so null leaves it out entirely.
        fun battery(low: Boolean?, status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .apply { if (low != null) putExtra(BatteryManager.EXTRA_BATTERY_LOW, low) }.putExtra(BatteryManager.EXTRA_STATUS, status))
        // before Android 9 the broadcast has no low flag, which is not low
        battery(low = null, status = BatteryManager.BATTERY_STATUS_CHARGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AppHost.dialogMessage())
        // Low while charging shows the low-battery dialog.
        battery(low = true, status = BatteryManager.BATTERY_STATUS_CHARGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.battery_low), AppHost.dialogMessage())
        // Low and discharging shows the not-charging toast.
        battery(low = true, status = BatteryManager.BATTERY_STATUS_DISCHARGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.battery_notcharging), ShadowToast.getTextOfLatestToast())
    }
}
