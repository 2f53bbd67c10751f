/*
 * Relays the progress of an ad hoc recorder request to the fragment's screen. Start, end and
 * reject each pass one STATE to the AdhocStateUpdater given at construction, which redraws the
 * controls. onUpdate handles the picture and voice events itself, switching to the UI thread
 * before touching any view.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.ImageView

import com.lansalor.client.R
import com.lansalor.client.Recorder
import com.lansalor.client.model.app.Recording
import com.lansalor.client.utils.LogManager

internal class AdhocRequestCallback(private val fragment: RecorderFragment, private val updateUI: AdhocStateUpdater) : Recorder.Request.Callback
{
    override fun onStart()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedAdhoc.submitRequest", "onStart")
        updateUI(Recorder.Request.STATE.STARTED)
    }

    override fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedAdhoc.submitRequest", "onUpdate: $event")
        when (event)
        {
            Recorder.Request.EVENT.PICTURE_START,
            Recorder.Request.EVENT.PICTURE_END ->
            {
                // View changes are posted to the UI thread, since views may only be touched there.
                // The isVisible check skips them once the fragment is not shown, where requireView
                // could throw.
                fragment.requireActivity().runOnUiThread()
                {
                    if (fragment.isVisible)
                    {
                        var view = fragment.requireView().findViewById(R.id.image_takingpicture) as ImageView
                        view.visibility = if (event == Recorder.Request.EVENT.PICTURE_START) View.VISIBLE else View.GONE
                    }
                }
            }

            Recorder.Request.EVENT.RECORD_VOICE ->
            {
                // RECORD_VOICE needs at least two arguments: the Recording first, then a callback
                // taking text and a Double. Any other shape fails on the index or the cast.
                val recording = objects[0] as Recording
                val onSpeechText = objects[1] as (String, Double) -> Unit
                fragment.requireActivity().runOnUiThread { fragment.recordSpeech(recording, onSpeechText) }
            }

            else -> {}
        }
    }

    override fun onEnd(error: Exception?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedAdhoc.submitRequest", "onEnd")
        // The error is not inspected, so a failed request and a finished one both report ENDED.
        updateUI(Recorder.Request.STATE.ENDED)
    }

    override fun onReject()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedAdhoc.submitRequest", "onReject")
        updateUI(Recorder.Request.STATE.REJECTED)
    }
}
