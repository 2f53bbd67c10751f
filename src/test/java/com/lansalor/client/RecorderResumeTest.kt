package com.lansalor.client

import com.lansalor.client.fragments.PreferencesFragment
import com.lansalor.client.model.db.Track
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderResumeTest : AppTest() {
    @Test
    fun settingsPauseTheRecordingAndBackResumesTheSameTrack() {
        AppHost.holdRules(RULES_SQUARE)
        val main = AppHost.recording()
        AppHost.picture(5.0, 5.0)
        AppHost.click(main, R.id.button_menu)
        AppHost.click(main, R.id.button_menu_settings)
        AppHost.waitUntil("settings open, recording paused") { !Recorder.isRecording && AppHost.fragment(main) is PreferencesFragment }
        assertEquals(Track.TrackState.ACTIVE.value, AppHost.tracks().single().state)

        main.onBackPressed()
        AppHost.waitUntil("recording resumed") { Recorder.isRecording }
        AppHost.picture(5.001, 5.0)
        assertEquals(2, AppHost.pictures(AppHost.tracks().single()).size)
        assertEquals("h1", RecordingRulesManager.rules.hash)
    }
}
