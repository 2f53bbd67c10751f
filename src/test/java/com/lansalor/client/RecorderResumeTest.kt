/*
 * Checks the pause-and-resume cycle around Settings. Opening Settings from the menu stops the
 * recorder but leaves the track ACTIVE, and Back resumes recording into that same track. The test
 * then ages both the track and the stored last-picture time by an hour, so Back must not resume. A
 * tap on Start must then leave the old track CLOSED and record into a new ACTIVE one.
 */
package com.lansalor.client

import android.os.Looper
import android.view.View
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.lansalor.client.fragments.PreferencesFragment
import com.lansalor.client.fragments.RecorderFragment
import com.lansalor.client.model.db.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecorderResumeTest : AppTest() {
    @Test
    fun settingsPauseTheRecordingAndBackResumesTheSameTrack() {
        AppHost.holdRules(RULES_SQUARE)
        val main = AppHost.recording()
        AppHost.picture(5.0, 5.0)
        AppHost.click(main, R.id.button_menu)
        // the wait icon shows while the recorder stops; Settings opens once the stop has ended
        AppHost.click(main, R.id.button_menu_settings, idle = false)
        assertTrue(main.findViewById<View>(R.id.wait_menu).isShown)
        // While the wait icon shows, navigation has not moved yet, so the current destination is
        // still the recorder.
        assertEquals(R.id.recorder, Navigation.findNavController(main, R.id.fragment_container_main).currentDestination?.id)
        AppHost.waitUntil("settings open") { AppHost.fragment(main) is PreferencesFragment }
        assertFalse(Recorder.isRecording)
        // Paused, not stopped: the single track stays ACTIVE, so Back can continue it.
        assertEquals(Track.TrackState.ACTIVE.value, AppHost.tracks().single().state)

        main.onBackPressed()
        AppHost.waitUntil("recording resumed") { Recorder.isRecording }
        assertTrue(AppHost.fragment(main) is RecorderFragment)
        AppHost.picture(5.001, 5.0)
        // Both pictures land in the same single track.
        assertEquals(2, AppHost.pictures(AppHost.tracks().single()).size)
        // The RULES_SQUARE hash is still in force after the pause and the resume.
        assertEquals("h1", RecordingRulesManager.rules.hash)

        // a return long after the last picture does not resume, and Start then records into a new track
        AppHost.openFromMenu<PreferencesFragment>(main, R.id.button_menu_settings)
        val hourAgo = System.currentTimeMillis() - 3_600_000
        runBlocking { DataManager.update(AppHost.tracks().single().apply { created = hourAgo }) }
        // The recorder_lastpicture preference gets the same hour-old value, as a string of epoch
        // milliseconds. This way neither the track nor the stored last picture looks recent.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("recorder_lastpicture", hourAgo.toString()).commit()
        main.onBackPressed()
        // Drains the main looper so the Back navigation has run before the wait on the recorder's
        // request queue.
        shadowOf(Looper.getMainLooper()).idle()
        AppHost.waitUntil("return handled") { Recorder.requests.isEmpty() }
        assertFalse(Recorder.isRecording)
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording }
        AppHost.picture(5.002, 5.0)
        val tracks = AppHost.tracks().sortedBy { it.created }
        // Sorted by creation, the aged track comes first: CLOSED, with its two pictures. The new
        // ACTIVE track holds only the picture taken after Start.
        assertEquals(listOf(Track.TrackState.CLOSED.value, Track.TrackState.ACTIVE.value), tracks.map { it.state })
        assertEquals(listOf(2, 1), tracks.map { AppHost.pictures(it).size })
    }
}
