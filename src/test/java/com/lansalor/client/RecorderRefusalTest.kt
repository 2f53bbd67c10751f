/*
 * Uses Robolectric's PowerManager shadow to report an emergency thermal status. Checks that this
 * covers the camera preview, shows a reason text and makes picture requests fail. Setting the
 * status back to none must uncover the preview.
 */
package com.lansalor.client

import android.os.PowerManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecorderRefusalTest : AppTest() {
    @Test
    fun aHotDeviceCoversThePreviewAndRefusesPictures() {
        val main = AppHost.recording()
        val powerManager = RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY)
        AppHost.waitUntil("preview covered") { main.findViewById<View>(R.id.image_hide_preview).isShown }
        assertTrue(main.findViewById<View>(R.id.text_hide_preview_reason).isShown)
        // The safe call lets a null result fail the comparison instead of throwing. The message
        // must be the user-facing refusal reason.
        assertEquals("Device is too hot", AppHost.requestPicture()?.message)

        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        AppHost.waitUntil("preview shown again") { !main.findViewById<View>(R.id.image_hide_preview).isShown }
        // No picture was saved during the hot period, including for the refused request.
        assertTrue(AppHost.savedPictures().isEmpty())
    }
}
