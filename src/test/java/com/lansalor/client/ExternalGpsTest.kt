/*
 * Tests the external Bluetooth GPS path. A paired module named in the settings feeds NMEA
 * sentences through a Robolectric socket, and the recorder takes pictures from those fixes. An
 * ad-hoc picture then carries the module's last fix, and once the module stops sending, the
 * internal GPS listener is registered and its fix takes a picture. The top-level helpers build
 * checksummed sentences and set up the device; ExternalGpsRetryTest uses both. The phases share
 * one recording, so each waits for an idle recorder and counts relative to earlier pictures.
 */
package com.lansalor.client

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.ParcelUuid
import androidx.preference.PreferenceManager
import com.lansalor.client.monitors.LocationMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** An NMEA sentence with its checksum. */
fun nmea(body: String) = "$" + body + "*" + "%02X".format(body.fold(0) { sum, c -> sum xor c.code }) + "\r\n"

/** A paired Bluetooth GPS module named GPS-1, chosen in the settings; returns its socket. */
fun pairedGpsModule(bonded: Boolean = true): Pair<BluetoothDevice, BluetoothSocket> {
    val app = RuntimeEnvironment.getApplication()
    // The module is chosen in the settings by its Bluetooth name, which must match the name set
    // below.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_recording_gps_module_key), "GPS-1").commit()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName("GPS-1")
    val serial = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")
    shadowOf(device).setUuids(arrayOf(serial))
    // With bonded false the device is left unpaired, so a test can pair it later with
    // setBondedDevices.
    if (bonded) shadowOf(adapter).setBondedDevices(setOf(device))
    // The socket is made here so the test can feed its input stream and check isConnected.
    return device to device.createRfcommSocketToServiceRecord(serial.uuid)
}

@RunWith(RobolectricTestRunner::class)
class ExternalGpsTest : AppTest() {
    @Test
    fun nmeaFixesFromTheModuleTakePicturesAndLocateAnAdhocOneAndASilentModuleSwitchesToTheInternalGps() {
        val (_, socket) = pairedGpsModule()
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser(Manifest.permission.BLUETOOTH_CONNECT)
        val main = AppHost.launch()
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording }
        // Bytes written to this feeder are what the app reads from the socket.
        val module = shadowOf(socket).inputStreamFeeder

        // 20 knots east at 5 N 5 E, one fix every 0.7 s; a bad checksum and an unknown sentence in between
        var minutes = 0.0
        AppHost.waitUntil("two pictures from the module", 30) {
            // The latitude field is degrees then minutes: with minutes 0.06 it reads "0500.0600",
            // 5 degrees and 0.06 minutes.
            val lat = "05%07.4f".format(java.util.Locale.US, minutes)
            module.write(nmea("GPRMC,120000.00,A,$lat,N,00500.0000,E,20.0,90.0,171226,,,A").toByteArray())
            // The checksum 00 is not the XOR of the body, so this sentence must be ignored.
            module.write("\$GPGGA,bad*00\r\n".toByteArray())
            module.write(nmea("GPGSV,1,1,01").toByteArray())
            module.write(nmea("GPGGA,120000.00,$lat,N,00500.0000,E,1,08,1.5,12.0,M,0,M,,").toByteArray())
            module.flush()
            // Each pass moves the fix 0.06 minutes, 0.001 degrees, north.
            minutes += 0.06
            Thread.sleep(700)
            AppHost.savedPictures().size >= 2
        }
        val picture = AppHost.savedPictures().first()
        // The tolerance allows for the pass the first picture came from; longitude never changes,
        // so its tolerance is tight.
        assertEquals(5.0, picture.lat, 0.01)
        assertEquals(5.0, picture.lon, 0.0001)
        // 20 knots at 0.5144 m/s per knot gives 10.288 m/s.
        assertEquals(20 * 0.5144f, picture.speed, 0.01f)
        assertEquals(90, picture.course)
        assertEquals(6.0f, picture.deviation, 0.001f)
        // From the GGA altitude of 12.0 metres.
        assertEquals(12, picture.elevation)

        // an ad-hoc picture carries the module's last fix, once the app has read it and any picture it asked for is saved
        val last = 5.0 + (minutes - 0.06) / 60
        // A missing location counts as 0.0, so the wait goes on until a fix is read.
        AppHost.waitUntil("module's last fix read") { Math.abs((LocationMonitor.getCurrentLocation()?.latitude ?: 0.0) - last) < 1e-5 }
        Thread.sleep(300)
        AppHost.waitUntil("recorder idle") { Recorder.requests.isEmpty() }
        val before = AppHost.savedPictures().size
        AppHost.click(main, R.id.button_record_adhoc)
        AppHost.waitUntil("ad-hoc picture") { AppHost.savedPictures().size == before + 1 && Recorder.requests.isEmpty() }
        val adhoc = AppHost.savedPictures().last()
        assertEquals(last, adhoc.lat, 1e-6)
        assertEquals(5.0, adhoc.lon, 1e-6)

        // the module falls silent: after 10 s the internal GPS backs it up
        AppHost.waitUntil("recorder idle") { Recorder.requests.isEmpty() }
        val taken = AppHost.savedPictures().size
        val locations = shadowOf(main.getSystemService(android.location.LocationManager::class.java))
        // A registered LocationManager listener shows the app has switched to the internal GPS;
        // this may take up to 30 s.
        AppHost.waitUntil("internal GPS listening", 30) { locations.getLocationUpdateListeners().isNotEmpty() }
        AppHost.fix(5.5, 5.5)
        // Only the internal fix has latitude 5.5; the module's fixes stay near 5.0.
        AppHost.waitUntil("picture from the internal GPS") { AppHost.savedPictures().any { it.lat == 5.5 } }
        // Exactly one picture is added, the one from the internal fix.
        assertEquals(taken + 1, AppHost.savedPictures().size)
    }
}
