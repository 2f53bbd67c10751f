/*
 * Listens to Android speech recognition events for a voice memo and reduces them to one callback
 * that carries the transcript and a confidence score. When the recognizer is ready, a background
 * coroutine shows a countdown of the remaining seconds until VOICEMEMO_MS has passed, then asks
 * the recognizer to stop. The shared stateSpeech reference is set to LISTENING here and to
 * FINISHED by onResults or onError, and that change ends the countdown loop and blocks late UI
 * updates. Both of those terminal callbacks go through wrapup and then show a toast.
 */
package com.lansalor.client.fragments

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.lansalor.client.R
import com.lansalor.client.Recorder
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class RecordSpeechListener(
    private val fragment: RecorderFragment,
    private val callback: (String, Double) -> Unit,
    private val stateSpeech: Ref.ObjectRef<RecorderFragment.SPEECH_STATE>
) : RecognitionListener {

    /**
     * Asks the fragment to clean up the recognizer before passing the result on, so the callback
     * always runs after cleanup; onResults and onError both finish here.
     */
    private fun wrapup(comments: String, score: Double) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.wrapup",
            ""
        )
        fragment.cleanupSpeechRecognizer(true)
        callback(comments, score)
    }

    override fun onReadyForSpeech(bundle: Bundle) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onReadyForSpeech",
            ""
        )
        // The deadline is fixed once; for example, with a VOICEMEMO_MS of 10000 the loop stops 10
        // seconds after this moment, however often it polls.
        val msStart = System.currentTimeMillis()
        val msEnd = msStart + fragment.VOICEMEMO_MS
        // This must be set before the coroutine starts, because the loop requires LISTENING and
        // would otherwise exit at once.
        stateSpeech.element = RecorderFragment.SPEECH_STATE.LISTENING
        // Exceptions in the coroutine, such as requireActivity throwing IllegalStateException once
        // the fragment is detached, are only logged here.
        val handler = CoroutineExceptionHandler { _, exception ->
            LogManager.log(
                LogManager.LEVEL.ERROR,
                "RecorderFragment",
                "recordSpeech.onReadyForSpeech",
                exception.toString()
            )
        }
        // Show a countdown while listening, then stop the recognizer once the time is up
        GlobalScope.launch(handler) {
            LogManager.log(
                LogManager.LEVEL.INFO,
                "RecorderFragment",
                "recordSpeech.onReadyForSpeech.delay",
                "Start"
            )
            // The countdown ends at the deadline, when the fragment is hidden, when Recorder stops
            // recording, or when a result or error moves the state away from LISTENING.
            while (
                System.currentTimeMillis() < msEnd &&
                fragment.isVisible &&
                Recorder.isRecording &&
                stateSpeech.element == RecorderFragment.SPEECH_STATE.LISTENING
            ) {
                val msRemaining = msEnd - System.currentTimeMillis()
                // Rounds to the nearest whole second, so 4600 ms left shows 5 and 400 ms left
                // shows 0.
                val sRemaining = Math.round(msRemaining / 1000.toDouble()).toInt()
                val text = fragment.requireActivity().getString(R.string.recorder_voicememo_status_countdown, sRemaining.toString())
                // Views may only be touched on the UI thread; the state is checked again there
                // because a result may arrive between posting and running.
                fragment.requireActivity().runOnUiThread {
                    if (fragment.isVisible && stateSpeech.element == RecorderFragment.SPEECH_STATE.LISTENING) {
                        fragment.requireView().findViewById<EditText>(R.id.text_voicememo_status).setText(text)
                        fragment.requireView().findViewById<EditText>(R.id.text_voicememo_status).visibility = View.VISIBLE
                        fragment.requireView().findViewById<ImageView>(R.id.image_microphone).visibility = View.VISIBLE
                    }
                }
                // Polling every 300 ms refreshes the displayed second several times before it
                // changes.
                Thread.sleep(300)
            }
            LogManager.log(
                LogManager.LEVEL.INFO,
                "RecorderFragment",
                "onReadyForSpeech.recordSpeech.delay",
                "End"
            )
            // If no result or error has arrived yet and the recognizer still exists, this shows
            // the processing status and calls stopListening, so the recognizer processes the
            // speech captured so far.
            fragment.requireActivity().runOnUiThread {
                if (fragment.isVisible && fragment.speechRecognizer != null && stateSpeech.element != RecorderFragment.SPEECH_STATE.FINISHED) {
                    val text = fragment.requireActivity().getString(R.string.recorder_voicememo_status_processing)
                    fragment.requireView().findViewById<EditText>(R.id.text_voicememo_status).setText(text)
                    fragment.requireView().findViewById<EditText>(R.id.text_voicememo_status).visibility = View.VISIBLE
                    fragment.speechRecognizer?.stopListening()
                }
            }
        }
    }

    override fun onBeginningOfSpeech() {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onBeginningOfSpeech",
            ""
        )
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    override fun onBufferReceived(bytes: ByteArray) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onBufferReceived",
            ""
        )
    }

    override fun onEndOfSpeech() {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onEndOfSpeech",
            ""
        )
    }

    override fun onError(error: Int) {
        LogManager.log(
            LogManager.LEVEL.ERROR,
            "RecorderFragment",
            "recordSpeech.onError",
            error.toString()
        )
        // FINISHED is set first so the countdown loop and its pending UI posts stop acting.
        stateSpeech.element = RecorderFragment.SPEECH_STATE.FINISHED
        // Errors are passed on as a negative, non-zero score
        var score = error.toDouble()
        if (score > 0) { score = 0 - score }
        if (score == 0.toDouble()) { score = Double.MIN_VALUE }
        // The caller receives the result before the error message is built and shown.
        wrapup("", score)
        // Known SpeechRecognizer codes map to their own strings; any other code gets the generic
        // message.
        var message = when (error) {
            SpeechRecognizer.ERROR_AUDIO -> fragment.getString(R.string.recorder_voicememo_error_audio)
            SpeechRecognizer.ERROR_CLIENT -> fragment.getString(R.string.recorder_voicememo_error_client)
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> fragment.getString(R.string.recorder_voicememo_error_insufficient_permissions)
            SpeechRecognizer.ERROR_NETWORK -> fragment.getString(R.string.recorder_voicememo_error_network)
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> fragment.getString(R.string.recorder_voicememo_error_network_timeout)
            SpeechRecognizer.ERROR_NO_MATCH -> fragment.getString(R.string.recorder_voicememo_error_no_match)
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> fragment.getString(R.string.recorder_voicememo_error_recognizer_busy)
            SpeechRecognizer.ERROR_SERVER -> fragment.getString(R.string.recorder_voicememo_error_server)
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> fragment.getString(R.string.recorder_voicememo_error_speech_timeout)
            else -> fragment.getString(R.string.recorder_voicememo_error_other)
        }
        message = fragment.getString(R.string.recorder_voicememo_error_prefix) + message
        // This uses MainActivity.context rather than the fragment, and the !! requires that
        // context to be set.
        Toast.makeText(MainActivity.context!!, message, Toast.LENGTH_LONG).show()
    }

    override fun onResults(bundle: Bundle) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onResults",
            ""
        )
        // Setting FINISHED here also stops the countdown's end block from calling stopListening on
        // a recognizer that has already finished.
        stateSpeech.element = RecorderFragment.SPEECH_STATE.FINISHED
        fragment.requireView().findViewById<ImageView>(R.id.image_microphone).visibility = View.GONE
        fragment.requireView().findViewById<EditText>(R.id.text_voicememo_status).visibility = View.GONE
        val results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        var comments = ""
        var count = 0
        // The candidates are alternatives for the same words, best first, so only the first is
        // kept. A missing list leaves the result empty.
        if (results != null) { for (result in results.take(1)) {
            if (count > 0) comments += " "
            comments += result
            count += 1
        } }
        // The score stays -1 when the recognizer gives no confidence array.
        val resultsScores = bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
        var score = -1.toDouble()
        if (resultsScores != null) {
            score = 0.toDouble()
            count = 0
            // Negative entries are skipped, so for example [0.9, 0.85, -1] adds up to 1.75 over 2
            // entries.
            for (resultsScore in resultsScores) { if (resultsScore >= 0) {
                score += resultsScore
                count += 1
            } }
            // This rounds the mean to two decimals: 0.875 becomes round(87.5) = 88, then 0.88. If
            // no entry counts, 0/0 gives NaN, which Math.round turns into 0, so the score is 0.0.
            score = Math.round(100 * score / count) / 100.toDouble()
        }
        LogManager.log(
            LogManager.LEVEL.INFO,
            "RecorderFragment",
            "recordSpeech.onResults",
            "$comments ($score)"
        )
        wrapup(comments, score)
        // For example, 0.88 shows as "88%", and a missing score array shows as "-100%".
        val confidence = (score * 100).toInt().toString() + "%"
        val message = fragment.getString(R.string.recorder_manual_speechtotext_success, confidence)
        Toast.makeText(MainActivity.context!!, "$message\r\n$comments", Toast.LENGTH_LONG).show()
    }

    override fun onPartialResults(bundle: Bundle) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onPartialResults",
            ""
        )
    }

    override fun onEvent(eventType: Int, bundle: Bundle) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "recordSpeech.onEvent",
            eventType.toString()
        )
    }
}
