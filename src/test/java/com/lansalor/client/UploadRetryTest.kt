package com.lansalor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRetryTest : GatewayTest() {
    @Test
    fun aFailedNextIsRetriedAndRepeatedUploadFailuresCleanTheTrack() {
        gateway.failingNext = 1
        AppHost.holdRules(RULES_SQUARE)
        AppHost.onWifi()
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.recordTrack(main, 5.0)
        AppHost.waitUntil("uploaded after a retry", 60) { gateway.uploads.size == 1 && AppHost.tracks().isEmpty() }
        val nexts = gateway.requests.filter { it.startsWith("GET /api/tracks/next") }
        // The request log keeps answer order, and failingNext = 1 fails only the first request, so
        // exactly one 503 must precede one 200.
        assertEquals(listOf("GET /api/tracks/next 503", "GET /api/tracks/next 200"), nexts)

        gateway.refusingUploads = true
        // one failed attempt is the limit here, instead of the app's ten
        Uploader::class.java.getDeclaredField("MAX_ERRORS").apply { isAccessible = true }.setInt(Uploader, 1)
        AppHost.recordTrack(main, 5.0)
        AppHost.waitUntil("cleaned after failed uploads", 60) { AppHost.tracks().isEmpty() }
        assertEquals("no second tar arrived", 1, gateway.uploads.size)
        // There are at least two 200 answers: the first track's, plus at least one for the second
        // track, whose PUT then could not connect.
        assertTrue(gateway.requests.count { it == "GET /api/tracks/next 200" } >= 2)
    }
}
