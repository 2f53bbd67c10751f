/*
 * Logs each text-and-score result at DEBUG, then forwards both unchanged to the wrapped
 * SpeechWrapup.
 */
package com.lansalor.client

import com.lansalor.client.utils.LogManager

internal class SpeechCallback(private val wrapup: SpeechWrapup) : (String, Double) -> Unit {
	override fun invoke(text: String, score: Double) {
		LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "recordSpeech", "Callback $text $score")
		wrapup.invoke(text, score)
	}
}
