/*
 * Checks that an upload size of "0" splits tracks by picture. Two pictures give one CLOSED and one
 * ACTIVE track, each holding one picture.
 */
package com.lansalor.client

import androidx.preference.PreferenceManager
import com.lansalor.client.model.db.Track
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecorderSplitTest : AppTest() {
    @Test
    fun picturesPastTheUploadSizeStartANewTrack() {
        val app = RuntimeEnvironment.getApplication()
        // With a limit of zero, the track holding the first picture is expected to be closed when
        // the second picture arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_upload_size_key), "0").commit()
        AppHost.holdRules(RULES_SQUARE)
        AppHost.recording()
        AppHost.picture(5.0, 5.0)
        AppHost.picture(5.001, 5.0)

        // Sorted by uid, the first track is expected CLOSED and the second ACTIVE.
        val tracks = AppHost.tracks().sortedBy { it.uid }
        assertEquals(listOf(Track.TrackState.CLOSED.value, Track.TrackState.ACTIVE.value), tracks.map { it.state })
        assertEquals(listOf(1, 1), tracks.map { AppHost.pictures(it).size })
    }
}
