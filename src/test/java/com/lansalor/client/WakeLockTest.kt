/*
 * Checks that starting a recording holds a wake lock and that stopping it releases that same lock,
 * using Robolectric's record of the latest wake lock created.
 */
package com.lansalor.client

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WakeLockTest : AppTest() {
    @Test
    fun theWakeLockIsHeldWhileRecordingAndReleasedOnStop() {
        val main = AppHost.recording()
        // This is read right after recording starts, so the latest wake lock is taken to be the
        // recorder's.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        AppHost.click(main, R.id.button_stop)
        AppHost.waitUntil("stopped") { !Recorder.isRecording }
        AppHost.waitUntil("wake lock released") { !wakeLock.isHeld }
        assertFalse(wakeLock.isHeld)
    }
}
