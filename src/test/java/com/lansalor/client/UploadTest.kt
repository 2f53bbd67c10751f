package com.lansalor.client

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.fragments.PreferencesFragment
import com.lansalor.client.monitors.WifiMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UploadTest : GatewayTest() {
    /** Wi-Fi goes down or comes back, and the system tells the app's Wi-Fi callback where it is registered. */
    private fun wifi(up: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        if (up) AppHost.onWifi() else shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // Only the callback that is the WifiMonitor object itself is told. The !! throws unless an
        // active network still exists, both when Wi-Fi comes up and after its capabilities are
        // cleared.
        shadowOf(connectivity).networkCallbacks.filter { it === WifiMonitor }
            .forEach { if (up) it.onAvailable(connectivity.activeNetwork!!) else it.onLost(connectivity.activeNetwork!!) }
    }

    @Test
    fun aRecordedTrackReachesTheGatewayAsOneWholeTarAndIsCleaned() {
        AppHost.holdRules(RULES_SQUARE)
        AppHost.onWifi()
        val main = AppHost.recording()
        AppHost.picture(5.0, 4.5)
        AppHost.picture(5.001, 4.5)
        val track = AppHost.tracks().single()
        val pictures = AppHost.pictures(track)
        AppHost.click(main, R.id.button_stop)
        AppHost.waitUntil("stopped") { !Recorder.isRecording && main.findViewById<View>(R.id.button_start).isShown }

        AppHost.waitUntil("upload received", 90) { gateway.uploads.size == 1 }
        val entries = gateway.uploads.values.single()
        // Besides the two GPX files, each picture gives two entries named by its created value, so
        // created 42 gives 42.jpg and 42.json. Sorting both lists makes the check ignore tar
        // order.
        val expected = listOf("track.gpx", "recordings.gpx") + pictures.flatMap { listOf("${it.created}.jpg", "${it.created}.json") }
        assertEquals(expected.sorted(), entries.keys.sorted())
        // The first picture's JPEG entry must be as long as the stored picture, so the file
        // arrived whole.
        assertEquals(pictures[0].size, entries["${pictures[0].created}.jpg"]!!.size.toLong())
        assertTrue(String(entries["track.gpx"]!!).contains("lat=\"5.001\""))
        AppHost.waitUntil("track cleaned") { AppHost.tracks().isEmpty() }
        AppHost.waitUntil("all tracks uploaded") { AppHost.dialogMessage() == main.getString(R.string.main_alltracksuploaded_message) }

        // a track recorded without Wi-Fi waits; after Sign out and a new sign-in, Wi-Fi coming back uploads it
        wifi(false)
        AppHost.recordTrack(main, 5.002)
        val settings = AppHost.openFromMenu<PreferencesFragment>(main, R.id.button_menu_settings)
        settings.findPreference<Preference>(main.getString(R.string.pref_upload_account_key))!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.login_button_submit).performClick()
        AppHost.waitUntil("signed out") { shadowOf(main).peekNextStartedActivity() != null }
        val welcome = AppHost.follow()
        AppHost.click(welcome, R.id.login_button_submit)
        assertTrue(AppHost.follow() is MainActivity)
        // This is a fixed wait: one upload after it means the track recorded without Wi-Fi did not
        // leave within two seconds of the new sign-in.
        Thread.sleep(2000)
        assertEquals(1, gateway.uploads.size)
        wifi(true)
        AppHost.waitUntil("the waiting track uploaded", 60) { gateway.uploads.size == 2 && AppHost.tracks().isEmpty() }
    }
}
