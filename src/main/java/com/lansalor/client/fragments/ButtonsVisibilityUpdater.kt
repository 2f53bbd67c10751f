/*
 * Switches the fragment's buttons between the recording and idle layouts. While recording, start
 * is removed and stop and the ad hoc button are shown. While idle, stop is removed and the ad hoc
 * button goes INVISIBLE, which keeps its space. This runs on the UI thread, only while the
 * fragment is visible.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.ImageButton

import com.lansalor.client.R

internal class ButtonsVisibilityUpdater(private val fragment: RecorderFragment) : (Boolean)->Unit
{
    override fun invoke(isRecording: Boolean)
    {
        fragment.requireActivity().runOnUiThread {
            // toggle visibility of the recording's other components
            if (fragment.isVisible)
            {
                (fragment.requireView().findViewById(R.id.button_start) as ImageButton).visibility = if (isRecording) View.GONE else View.VISIBLE
                (fragment.requireView().findViewById(R.id.button_stop) as ImageButton).visibility = if (isRecording) View.VISIBLE else View.GONE
                (fragment.requireView().findViewById(R.id.button_record_adhoc) as ImageButton).visibility = if (isRecording) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
