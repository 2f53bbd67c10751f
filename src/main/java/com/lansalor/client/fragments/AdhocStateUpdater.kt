/*
 * Maps a request STATE onto the visibility and enabled flags of the fragment's ad hoc recording
 * controls. Each call posts its work to the UI thread and does nothing while the fragment is not
 * visible. NEW shows the wait spinner and disables the record button. STARTED hides the record,
 * stop and menu buttons. Any other state brings them back and also hides the picture, microphone,
 * voice memo and picture preview views.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import com.lansalor.client.R
import com.lansalor.client.Recorder

internal class AdhocStateUpdater(private val fragment: RecorderFragment) : (Recorder.Request.STATE)->Unit
{
    override fun invoke(state: Recorder.Request.STATE)
    {
        fragment.requireActivity().runOnUiThread()
        {
            // GUI-specific actions to be done after the result from the model
            if (fragment.isVisible)
            {
                (fragment.requireView().findViewById(R.id.wait_record_adhoc) as ProgressBar).visibility = if (state == Recorder.Request.STATE.NEW) View.VISIBLE else View.GONE
                (fragment.requireView().findViewById(R.id.button_record_adhoc) as ImageButton).isEnabled = state != Recorder.Request.STATE.NEW
                (fragment.requireView().findViewById(R.id.button_record_adhoc) as ImageButton).visibility = if (state == Recorder.Request.STATE.STARTED) View.INVISIBLE else View.VISIBLE
                (fragment.requireView().findViewById(R.id.button_stop) as ImageButton).visibility = if (state == Recorder.Request.STATE.STARTED) View.GONE else View.VISIBLE
                (fragment.requireView().findViewById(R.id.button_menu) as Button).visibility = if (state == Recorder.Request.STATE.STARTED) View.GONE else View.VISIBLE
                // STARTED also passes this check. The picture and microphone indicators are
                // therefore cleared when a request starts, and cleared again at ENDED or REJECTED.
                if (state != Recorder.Request.STATE.NEW)
                {
                    (fragment.requireView().findViewById(R.id.image_takingpicture) as ImageView).visibility = View.GONE
                    (fragment.requireView().findViewById(R.id.image_microphone) as ImageView).visibility = View.GONE
                    (fragment.requireView().findViewById(R.id.text_voicememo_status) as EditText).visibility = View.GONE
                    (fragment.requireView().findViewById(R.id.image_picture_adhoc) as ImageView).visibility = View.GONE
                }
            }
        }
    }
}
