/*
 * Checks that two things are counted from the last picture, not from the track's creation: the
 * resume after returning from Settings, and the auto-stop timer. The track is aged past the
 * one-minute auto-stop. Its recent picture must still allow the resume. Pictures keep coming more
 * slowly than the shortened stop window, which must not fire until that window has passed since
 * the last one.
 */
package com.lansalor.client

import androidx.preference.PreferenceManager
import com.lansalor.client.fragments.PreferencesFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecorderLastPictureTest : AppTest() {
    @Test
    fun theResumeAfterAReturnAndTheAutoStopCountFromTheLastPicture() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_recording_autostop_key), "1").commit()
        AppHost.holdRules(RULES_SQUARE)
        val main = AppHost.recording()
        AppHost.picture(5.0, 5.0)

        // a return within the auto-stop time of the last picture resumes a track older than that
        AppHost.openFromMenu<PreferencesFragment>(main, R.id.button_menu_settings)
        AppHost.waitUntil("recording paused") { !Recorder.isRecording }
        // Moves the track's creation 120000 ms back. That is two minutes, beyond the one-minute
        // auto-stop, so only the recent picture can justify the resume.
        runBlocking { DataManager.update(AppHost.tracks().single().apply { created -= 120000 }) }
        main.onBackPressed()
        AppHost.waitUntil("recording resumed") { Recorder.isRecording }

        // the preference counts in minutes; the running recorder is given seconds to keep the test short
        Recorder.ageAutoStartStop = 3000
        var lastPicture = 0L
        // Four pictures 1100 ms apart span about 4.4 s, longer than the 3000 ms window. A timer
        // counted from the resume would already have fired. Each picture moves latitude by 0.001,
        // so no two fixes share a position.
        for (i in 1..4) {
            Thread.sleep(1100)
            AppHost.picture(5.0 + i * 0.001, 5.0)
            lastPicture = System.currentTimeMillis()
        }
        assertTrue("still recording 4 s after the resume", Recorder.isRecording)
        AppHost.waitUntil("stopped by the auto-stop") { !Recorder.isRecording }
        // The stop must come no sooner than 3000 ms after the last picture, which ties the timer
        // to that picture.
        assertTrue(System.currentTimeMillis() - lastPicture >= 3000)
    }
}
