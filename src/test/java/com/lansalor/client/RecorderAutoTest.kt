/*
 * Checks that, with the autostart preference on, launching as a returning user starts recording
 * with no tap on Start, and that an autostop value of "0" ends it again when no picture comes.
 */
package com.lansalor.client

import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecorderAutoTest : AppTest() {
    @Test
    fun autostartRecordsOnOpeningThenNoPictureForTheAutostopTimeStops() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so both values are stored before the launch. The autostop
        // value is stored as a string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_recording_autostart_key), true)
            .putString(app.getString(R.string.pref_recording_autostop_key), "0").commit()
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.waitUntil("recording without a tap on Start") { Recorder.isRecording }
        AppHost.waitUntil("stopped by the auto-stop") { !Recorder.isRecording }
        AppHost.waitUntil("Start shown again") { main.findViewById<View>(R.id.button_start).isShown }
        // No fix is fed, so the track has no pictures, and the test expects it to be removed
        // rather than kept.
        assertTrue("the empty track is deleted", AppHost.tracks().isEmpty())
    }
}
