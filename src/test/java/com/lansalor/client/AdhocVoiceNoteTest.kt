/*
 * Checks that, with voice notes switched on, an ad-hoc picture taken while recording waits for
 * speech and stores the recognizer's first result as the picture's comment. It also checks that a
 * recognition error still saves the picture, with an empty comment and an error toast. The private
 * helper taps ad-hoc only once the recorder has no pending request, and returns the new recognizer
 * so the test can drive its callbacks through Robolectric's shadow. Both rounds run on one
 * recording, so the second round's counts include the first picture.
 */
package com.lansalor.client

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdhocVoiceNoteTest : AppTest() {
    /** Taps ad-hoc and waits until the recorder listens for the voice note. */
    private fun adhoc(main: android.app.Activity): SpeechRecognizer {
        // The recognizer from before the tap is kept so the wait below can tell a new one apart;
        // the identity check matters because the previous round's recognizer stays the latest
        // until another is created.
        val before = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // An empty request queue keeps the tap from landing while the previous picture's request
        // is still running.
        AppHost.waitUntil("ad-hoc ready") { Recorder.requests.isEmpty() && main.findViewById<View>(R.id.button_record_adhoc).isShown }
        AppHost.click(main, R.id.button_record_adhoc)
        AppHost.waitUntil("listening") { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it != null && it !== before } }
        assertTrue(main.findViewById<View>(R.id.image_microphone).isShown)
        assertTrue(main.findViewById<View>(R.id.image_picture_adhoc).isShown)
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    }

    @Test
    fun theSpokenTextBecomesThePicturesCommentAndAnErrorLeavesNone() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes the preference synchronously, before the app is launched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_recording_voicenotes_key), true).commit()
        // RECORD_AUDIO is added to the permissions returningUser grants.
        AppHost.returningUser(Manifest.permission.RECORD_AUDIO)
        val main = AppHost.launch()
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording }

        var recognizer = adhoc(main)
        shadowOf(recognizer).triggerOnReadyForSpeech(Bundle())
        // Two alternatives with scores 0.9 and 0.7; the expected "80%" in the toast equals their
        // mean, (0.9 + 0.7) / 2.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("pothole ahead", "pot hole ahead"))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f, 0.7f))
        })
        // The empty queue is also awaited so the next adhoc call starts from an idle recorder.
        AppHost.waitUntil("note saved") { AppHost.savedPictures().any { it.comments == "pothole ahead" } && Recorder.requests.isEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.recorder_manual_speechtotext_success, "80%")))

        recognizer = adhoc(main)
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        AppHost.waitUntil("second picture ended") { AppHost.savedPictures().size == 2 && Recorder.requests.isEmpty() }
        // Sorting by created puts the first round's picture first; the failed note leaves an empty
        // string, not null.
        assertEquals(listOf("pothole ahead", ""), AppHost.savedPictures().sortedBy { it.created }.map { it.comments })
        assertEquals(main.getString(R.string.recorder_voicememo_error_prefix) + main.getString(R.string.recorder_voicememo_error_no_match),
            ShadowToast.getTextOfLatestToast())
    }
}
