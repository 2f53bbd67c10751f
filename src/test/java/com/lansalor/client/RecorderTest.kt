/*
 * Defines RULES_SQUARE, the rule set used by the recorder and track tests. Checks the basic
 * recording cycle: two allowed fixes give two pictures in one track, and Stop closes the track.
 * Each picture's file must sit at a dated path under the track's folder, match the stored size and
 * begin as a JPEG.
 */
package com.lansalor.client

import android.location.Location
import android.location.LocationManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.db.Picture
import com.lansalor.client.model.db.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Rules allowing recording in the square 4..6 by 4..6 degrees, on every day at any time. */
const val RULES_SQUARE = """{"hash":"h1","rules":{"type":"FeatureCollection","features":[{"type":"Feature",
 "properties":{"allowed":true,"weekdates":[0,1,2,3,4,5,6],"recDistance":5,"priority":1},
 "geometry":{"type":"Polygon","coordinates":[[[4.0,4.0],[6.0,4.0],[6.0,6.0],[4.0,6.0],[4.0,4.0]]]}}]}}"""

@RunWith(RobolectricTestRunner::class)
class RecorderTest : AppTest() {
    @Test
    fun startTakesAPictureForEachAllowedFixThenStop() {
        AppHost.holdRules(RULES_SQUARE)
        val main = AppHost.recording()

        AppHost.picture(5.0, 5.0)
        AppHost.picture(5.001, 5.0)

        AppHost.click(main, R.id.button_stop)
        AppHost.waitUntil("stopped") { !Recorder.isRecording && main.findViewById<android.view.View>(R.id.button_start).isShown }

        val tracks = AppHost.tracks()
        assertEquals(1, tracks.size)
        assertEquals(Track.TrackState.CLOSED.value, tracks[0].state)
        val taken = AppHost.pictures(tracks[0])
        // Pictures come back in the order taken: latitude 5.0, then 5.001.
        assertEquals(listOf(5.0, 5.001), taken.map { it.lat })
        for (picture in taken) {
            val file = DataManager.getFile(picture)!!
            // The expected path is tracks/<track uid>/pictures/, then an eight-digit folder and a
            // two-digit folder, then the picture's created value as the file name with .jpg.
            assertTrue(file.path.matches(Regex(".*/tracks/${tracks[0].uid}/pictures/\\d{8}/\\d{2}/${picture.created}\\.jpg")))
            // The file's length on disk must equal the size recorded for the picture.
            assertEquals(file.length(), picture.size)
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file must hold JPEG data.
            assertTrue(file.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        }
    }
}
