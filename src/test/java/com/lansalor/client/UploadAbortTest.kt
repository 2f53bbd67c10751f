/*
 * Checks that deleting a track while its upload waits on a delayed gateway response confirms the
 * delete and removes the track. No archive may then reach the gateway.
 */
package com.lansalor.client

import com.lansalor.client.model.db.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UploadAbortTest : GatewayTest() {
    @Test
    fun deletingATrackWhileItUploadsAbortsTheUpload() {
        // Delays the gateway's next response by 3000 ms, leaving a window in which the track stays
        // UPLOADING.
        gateway.nextDelayMs = 3000
        AppHost.holdRules(RULES_SQUARE)
        AppHost.onWifi()
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.recordTrack(main, 5.0)
        // the track goes UPLOADING right before the request for an upload target, which takes 3 s
        AppHost.waitUntil("uploading", 60) { AppHost.tracks().single().state == Track.TrackState.UPLOADING.value }

        var deleted: Boolean? = null
        val track = AppHost.tracks().single()
        // requestDelete suspends, so it runs in runBlocking on its own thread, leaving the test
        // thread free to poll.
        thread { deleted = runBlocking { DataManager.requestDelete(track, Uploader.HTTP_TIMEOUT) } }
        // deleted stays null until requestDelete returns.
        AppHost.waitUntil("delete confirmed", 30) { deleted != null }
        assertEquals(true, deleted)
        assertTrue(AppHost.tracks().isEmpty())
        // One more second gives an upload that was not aborted time to show up at the gateway.
        Thread.sleep(1000)
        assertTrue("no tar was sent", gateway.uploads.isEmpty())
    }
}
