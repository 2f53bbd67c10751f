/*
 * Sets the start, stop and ad hoc buttons and the start spinner for a given recorder start request
 * state. Each call switches to the UI thread itself and does nothing while the fragment is not
 * visible.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.lansalor.client.R
import com.lansalor.client.Recorder

internal class StartRecordingUiUpdater(private val fragment: RecorderFragment) : (Recorder.Request.STATE) -> Unit
{
    override fun invoke(state: Recorder.Request.STATE) {
        fragment.requireActivity().runOnUiThread {
            if (fragment.isVisible) {
                // In NEW the spinner shows and the start button is disabled until the request is
                // answered.
                fragment.requireView().findViewById<ProgressBar>(R.id.wait_button_start).visibility =
                    if (state == Recorder.Request.STATE.NEW) View.VISIBLE else View.GONE
                fragment.requireView().findViewById<ImageButton>(R.id.button_start).isEnabled =
                    (state != Recorder.Request.STATE.NEW)
                // STARTED and ENDED hide start, and only ENDED shows stop. REJECTED leaves start
                // visible and enabled, so the user can try again.
                fragment.requireView().findViewById<ImageButton>(R.id.button_start).visibility =
                    if (state == Recorder.Request.STATE.STARTED || state == Recorder.Request.STATE.ENDED) View.GONE else View.VISIBLE
                fragment.requireView().findViewById<ImageButton>(R.id.button_stop).visibility =
                    if (state == Recorder.Request.STATE.ENDED) View.VISIBLE else View.GONE
                // INVISIBLE keeps the ad hoc button's layout space, unlike GONE, so the other
                // controls do not shift.
                fragment.requireView().findViewById<ImageButton>(R.id.button_record_adhoc).visibility =
                    if (state == Recorder.Request.STATE.STARTED || state == Recorder.Request.STATE.ENDED) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
