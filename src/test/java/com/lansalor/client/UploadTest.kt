package com.lansalor.client

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest : GatewayTest() {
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
        val expected = listOf("track.gpx", "recordings.gpx") + pictures.flatMap { listOf("${it.created}.jpg", "${it.created}.json") }
        assertEquals(expected.sorted(), entries.keys.sorted())
        assertEquals(pictures[0].size, entries["${pictures[0].created}.jpg"]!!.size.toLong())
        assertTrue(String(entries["track.gpx"]!!).contains("lat=\"5.001\""))
        AppHost.waitUntil("track cleaned") { AppHost.tracks().isEmpty() }
        AppHost.waitUntil("all tracks uploaded") { AppHost.dialogMessage() == main.getString(R.string.main_alltracksuploaded_message) }
    }
}
