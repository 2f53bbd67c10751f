/*
 * Finishes a picture-with-voice-note recording. It stores non-empty text as the picture's
 * comments, saves the picture, cancels a still-pending location task and marks the request ended.
 */
package com.lansalor.client

import com.lansalor.client.model.app.Recording
import com.lansalor.client.utils.LogManager
import kotlinx.coroutines.runBlocking

class SpeechWrapup(private val recording: Recording) : (String, Double) -> Unit {
	override fun invoke(text: String, score: Double) {
		if (text.isNotEmpty())
			recording.picture.comments = text
		// runBlocking blocks the calling thread until the update completes.
		runBlocking { DataManager.update(recording.picture) }
		if (recording.locationTask != null) {
			LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "recordSpeech",
				"No location known yet. Will cancel the location request")
			recording.locationTaskCancellation?.cancel()
		}
		Recorder.markRequestEnded(Recorder.Request.ACTION.RECORD_PICTURE_AND_VOICE_NOTE)
	}
}
