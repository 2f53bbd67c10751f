/*
 * Relays the lifecycle of a stop-recording request to a StopRecordingUiUpdater. Start, end and
 * rejection each pass the matching Request.STATE, while updates are only logged. The error given
 * to onEnd is not forwarded, so a stop that fails still reaches the UI as ENDED.
 */
package com.lansalor.client.fragments

import com.lansalor.client.Recorder.Request
import com.lansalor.client.utils.LogManager

class StopRecordingCallback(private val updateUi: StopRecordingUiUpdater) :
    Request.Callback {
    override fun onStart() {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestStopRecording.submitRequest", "onStart")
        updateUi(Request.STATE.STARTED)
    }

    /**
     * Events and their payload are logged and otherwise ignored; the UI changes only on start, end
     * or reject.
     */
    override fun onUpdate(event: Request.EVENT, vararg objects: Any?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestStopRecording.submitRequest", "onUpdate")
    }

    override fun onEnd(error: Exception?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestStopRecording.submitRequest", "onEnd")
        updateUi(Request.STATE.ENDED)
    }

    override fun onReject() {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestStopRecording.submitRequest", "onReject")
        updateUi(Request.STATE.REJECTED)
    }

}
