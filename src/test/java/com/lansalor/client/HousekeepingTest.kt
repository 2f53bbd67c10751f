/*
 * Creates tracks with recordings through DataManager and runs the three start-up housekeeping
 * passes in order. It then checks that the older active track is closed, the uploaded track is
 * gone from the database and disk, and a track folder with no track is deleted. A second pass,
 * with the auto-stop preference at "0", shows that the newest active track also closes once its
 * pictures count as old.
 */
package com.lansalor.client

import androidx.preference.PreferenceManager
import com.lansalor.client.model.db.Track
import com.lansalor.client.utils.CameraUtility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HousekeepingTest : AppTest() {
    /**
     * Builds a track on the first camera module's first configuration and writes one byte into
     * each recording's file so the folder is not empty. It then stores the requested state.
     */
    private fun track(pictures: Int, state: Track.TrackState = Track.TrackState.ACTIVE): Track {
        Thread.sleep(5)  // tracks are told apart by their creation time
        val module = CameraUtility.modules[0]
        val track = DataManager.createTrack(module, module.configurations[0])
        repeat(pictures) { DataManager.createRecording(track.uid).file.writeBytes(byteArrayOf(1)) }
        track.state = state.value
        runBlocking { DataManager.update(track) }
        return track
    }

    private fun state(track: Track) = runBlocking { DataManager.getTrack(track.uid) }?.state

    @Test
    fun startUpHousekeepingClosesStaleTracksAndDeletesUploadedOnesAndOrphanFolders() {
        AppHost.returningUser()
        val main = AppHost.launch()
        val older = track(1)
        val newest = track(1)
        val uploaded = track(1, Track.TrackState.UPLOADED)
        // A folder whose name matches no created track.
        val orphan = File(DataManager.tracksFolder, "999").apply { mkdirs() }

        runBlocking {
            DataManager.closeOldActiveTracks()
            DataManager.deleteOldUploadedTracks()
            DataManager.deleteOrphanTracks()
        }
        assertEquals(Track.TrackState.CLOSED.value, state(older))
        assertEquals("the newest keeps recording while its last picture is recent", Track.TrackState.ACTIVE.value, state(newest))
        // getTrack returns null because the uploaded track was removed from the database.
        assertEquals(null, state(uploaded))
        assertFalse(File(DataManager.tracksFolder, uploaded.uid.toString()).exists())
        assertFalse(orphan.exists())
        assertTrue(File(DataManager.tracksFolder, newest.uid.toString()).exists())

        // commit() writes synchronously, so the following closeOldActiveTracks reads "0".
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString(main.getString(R.string.pref_recording_autostop_key), "0").commit()
        runBlocking { DataManager.closeOldActiveTracks() }
        assertEquals("closed once its last picture is older than the auto-stop time", Track.TrackState.CLOSED.value, state(newest))
    }
}
