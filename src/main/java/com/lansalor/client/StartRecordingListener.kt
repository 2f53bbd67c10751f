/*
 * Called when camera use cases finish binding. On success it runs the given action's
 * startRecording. On failure it logs the exception and ends the START_RECORDING request with that
 * error.
 */
package com.lansalor.client

import com.lansalor.client.utils.LogManager

class StartRecordingListener(private val action: StartRecordingAction) : Recorder.OnBindUseCasesFinished {

    override fun onBindUseCasesFinished(exception: Exception?) {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "Recorder",
            "startRecording",
            "setupCamera.OnBindUseCasesFinished"
        )
        if (exception == null) {
            action.startRecording()
        } else {
            LogManager.log(
                LogManager.LEVEL.ERROR,
                "Recorder",
                "startRecording",
                "setupCamera.OnBindUseCasesFinished: $exception"
            )
            // This ends the request without starting recording.
            Recorder.markRequestEnded(Recorder.Request.ACTION.START_RECORDING, exception)
        }
    }
}
