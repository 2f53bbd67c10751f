/*
 * Mirrors the start updater for a stop request, setting the stop spinner and the stop, start and
 * ad hoc buttons from one fixed state. Unlike the start updater, run does not switch threads, so
 * it must be posted to the UI thread, and it does nothing while the fragment is not visible.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.lansalor.client.R
import com.lansalor.client.Recorder

internal class StopRecordingUiRunnable(
    private val fragment: RecorderFragment,
    private val state: Recorder.Request.STATE
) : Runnable
{
    override fun run() {
        if (fragment.isVisible) {
            fragment.requireView().findViewById<ProgressBar>(R.id.wait_button_stop).visibility =
                    if (state == Recorder.Request.STATE.NEW) View.VISIBLE else View.GONE
            fragment.requireView().findViewById<ImageButton>(R.id.button_stop).isEnabled =
                    (state != Recorder.Request.STATE.NEW)
            // In STARTED the spinner, stop and start are all gone and ad hoc is invisible; only
            // ENDED brings start back.
            fragment.requireView().findViewById<ImageButton>(R.id.button_stop).visibility =
                    if (state == Recorder.Request.STATE.STARTED || state == Recorder.Request.STATE.ENDED) View.GONE else View.VISIBLE
            fragment.requireView().findViewById<ImageButton>(R.id.button_start).visibility =
                    if (state == Recorder.Request.STATE.ENDED) View.VISIBLE else View.GONE
            // The ad hoc button stays visible only in NEW and REJECTED, so it hides once stopping
            // begins.
            fragment.requireView().findViewById<ImageButton>(R.id.button_record_adhoc).visibility =
                    if (state == Recorder.Request.STATE.STARTED || state == Recorder.Request.STATE.ENDED) View.INVISIBLE else View.VISIBLE
        }
    }
}
