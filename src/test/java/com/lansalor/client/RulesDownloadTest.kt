/*
 * Checks against the gateway that downloaded rules gate locations, including a point inside a
 * hole. A second download with an unchanged hash must keep the rules in force. Also defines at,
 * which builds a Location for the rules tests.
 */
package com.lansalor.client

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Only latitude and longitude are set; the provider string is just a label.
 */
fun at(lat: Double, lon: Double) = Location("test").apply { latitude = lat; longitude = lon }

@RunWith(RobolectricTestRunner::class)
class RulesDownloadTest : GatewayTest() {
    @Test
    fun downloadedRulesGateLocationsAndAnUnchangedHashKeepsThem() {
        AppHost.onWifi()
        AppHost.returningUser()
        AppHost.launch()
        // An empty hash means no rules are held yet, so a non-empty one marks the first download
        // as applied.
        AppHost.waitUntil("rules downloaded", 60) { RecordingRulesManager.rules.hash.isNotEmpty() }
        assertTrue(RecordingRulesManager.isRecordingAllowed(at(4.5, 4.5)))
        assertFalse("inside the hole", RecordingRulesManager.isRecordingAllowed(at(5.0, 5.0)))
        assertFalse("outside", RecordingRulesManager.isRecordingAllowed(at(7.0, 7.0)))

        val hash = RecordingRulesManager.rules.hash
        RecordingRulesManager.requestDownload(false)
        // Counts rules requests the gateway received; two shows that the second request reached
        // it.
        AppHost.waitUntil("second download", 60) { gateway.requests.count { it.startsWith("GET /api/configs/recordingrules") } == 2 }
        // Waiting for forceDownload to clear means the hash is compared only after the response is
        // handled.
        AppHost.waitUntil("download handled") { !RecordingRulesManager.forceDownload }
        assertEquals(hash, RecordingRulesManager.rules.hash)
        assertTrue(RecordingRulesManager.isRecordingAllowed(at(4.5, 4.5)))
    }
}
