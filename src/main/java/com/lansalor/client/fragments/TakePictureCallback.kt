/*
 * Drives the taking-picture indicator of a RecorderFragment from a take-picture request:
 * PICTURE_START shows the image view, while PICTURE_END and the end of the request hide it. Each
 * view change is posted to the activity's UI thread. Hiding again in onEnd clears an indicator
 * that stayed visible because no PICTURE_END arrived.
 */
package com.lansalor.client.fragments

import android.view.View
import android.widget.ImageView

import com.lansalor.client.R
import com.lansalor.client.Recorder.Request
import com.lansalor.client.utils.LogManager

class TakePictureCallback(private val fragment: RecorderFragment) : Request.Callback {
    override fun onStart() {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestTakePicture.submitRequest", "onStart")
    }

    override fun onUpdate(event: Request.EVENT, vararg objects: Any?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestTakePicture.onUpdate", "onUpdate: $event")
        // Other events are only logged; for these two the same runnable sets VISIBLE for start and
        // GONE for end.
        if (event == Request.EVENT.PICTURE_START || event == Request.EVENT.PICTURE_END) {
            fragment.requireActivity().runOnUiThread {
                // isVisible is read when the runnable runs on the UI thread, not when the event
                // arrived, so a view torn down in between is left alone.
                if (fragment.isVisible) {
                    fragment.requireView().findViewById<ImageView>(R.id.image_takingpicture).visibility =
                        if (event == Request.EVENT.PICTURE_START) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun onEnd(error: Exception?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestTakePicture.submitRequest", "onEnd")
        fragment.requireActivity().runOnUiThread {
            if (fragment.isVisible) {
                fragment.requireView().findViewById<ImageView>(R.id.image_takingpicture).visibility = View.GONE
            }
        }
    }

    override fun onReject() {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestTakePicture.submitRequest", "onReject")
    }

}
