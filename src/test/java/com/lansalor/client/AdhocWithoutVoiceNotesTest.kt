/*
 * Checks that, without the voice-note preference set, tapping ad-hoc while recording saves exactly
 * one picture with an empty comment and never creates a speech recognizer.
 */
package com.lansalor.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AdhocWithoutVoiceNotesTest : AppTest() {
    @Test
    fun withVoiceNotesOffAnAdhocPictureEndsWithoutANote() {
        val main = AppHost.recording()
        AppHost.waitUntil("recorder idle") { Recorder.requests.isEmpty() }
        AppHost.click(main, R.id.button_record_adhoc)
        AppHost.waitUntil("ad-hoc picture") { AppHost.savedPictures().size == 1 && Recorder.requests.isEmpty() }
        // A null latest recognizer shows no recognizer was made for this picture.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("", AppHost.savedPictures().single().comments)
    }
}
