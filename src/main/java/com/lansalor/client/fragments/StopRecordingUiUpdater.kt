/*
 * Serves as the function StopRecordingCallback calls with each request state, so fragment views
 * are only changed on the main thread.
 */
package com.lansalor.client.fragments

import com.lansalor.client.Recorder.Request
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StringUtils

/**
 * Forwards each stop-recording state to the UI thread, where StopRecordingUiRunnable handles it.
 */
class StopRecordingUiUpdater(private val fragment: RecorderFragment) : (Request.STATE) -> Unit {
    override fun invoke(state: Request.STATE) {
        try {
            // requireActivity throws IllegalStateException once the fragment is detached; the
            // catch logs that as a warning, and that state never reaches the UI.
            fragment.requireActivity().runOnUiThread(StopRecordingUiRunnable(fragment, state))
        } catch (e: Exception) {
            LogManager.log(LogManager.LEVEL.WARNING, "RecorderFragment", "requestStopRecording", StringUtils.asString(e))
        }
    }

}
