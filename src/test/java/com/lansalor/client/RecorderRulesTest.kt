/*
 * Checks that a fix outside RULES_SQUARE yields no picture, whether it comes before or after an
 * allowed fix inside the square.
 */
package com.lansalor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderRulesTest : AppTest() {
    @Test
    fun aLocationTheRulesForbidTakesNoPictureWhateverCameBefore() {
        AppHost.holdRules(RULES_SQUARE)
        AppHost.recording()
        AppHost.fix(10.0, 10.0)
        // (10, 10) lies outside the 4..6 square. The three-second pause gives the recorder time to
        // act on the fix before the check.
        Thread.sleep(3000)
        AppHost.waitUntil("no request pending") { Recorder.requests.isEmpty() }
        assertTrue(AppHost.savedPictures().isEmpty())

        AppHost.picture(5.0, 5.0)
        // A delta of 0.0 requires the latitude to match exactly.
        assertEquals(5.0, AppHost.savedPictures()[0].lat, 0.0)

        // an allowed fix before it does not let a forbidden one through
        AppHost.fix(10.0, 10.0)
        AppHost.waitUntil("no request pending") { Recorder.requests.isEmpty() }
        assertEquals(1, AppHost.savedPictures().size)
    }
}
