/*
 * Turns the lifecycle callbacks of a recorder start request into UI states for
 * StartRecordingUiUpdater. onStart maps to STARTED, onEnd to ENDED and onReject to REJECTED, while
 * onUpdate is only logged.
 */
package com.lansalor.client.fragments

import com.lansalor.client.Recorder
import com.lansalor.client.utils.LogManager

internal class StartRecordingCallback(private val updateUI: StartRecordingUiUpdater) : Recorder.Request.Callback
{
    override fun onStart() {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "requestStartRecording.submitRequest",
            "onStart"
        )
        updateUI(Recorder.Request.STATE.STARTED)
    }

    override fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "requestStartRecording.submitRequest",
            "onUpdate"
        )
    }

    // The exception is not inspected, so an end with or without an error gives the same ENDED UI.
    override fun onEnd(ex: Exception?) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "requestStartRecording.submitRequest",
            "onEnd"
        )
        updateUI(Recorder.Request.STATE.ENDED)
    }

    override fun onReject() {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "RecorderFragment",
            "requestStartRecording.submitRequest",
            "onReject"
        )
        updateUI(Recorder.Request.STATE.REJECTED)
    }
}
