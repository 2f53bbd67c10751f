package com.lansalor.client.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.navigation.Navigation

import com.lansalor.client.R
import com.lansalor.client.Recorder
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StringUtils

internal class MenuSettingsStateUpdater(private val fragment: RecorderFragment) : (Recorder.Request.STATE)->Unit
{
    override fun invoke(state: Recorder.Request.STATE)
    {
        // The catch covers requireActivity() failing on a detached fragment. Off the UI thread,
        // errors inside the posted block are not caught here.
        try
        {
            fragment.requireActivity().runOnUiThread {
                if (fragment.isVisible)
                {
                    // show the wait icon while the stop is pending
                    (fragment.requireView().findViewById(R.id.wait_menu) as ProgressBar).visibility = if (state == Recorder.Request.STATE.NEW || state == Recorder.Request.STATE.STARTED) View.VISIBLE else View.GONE
                    // Only an ended stop opens the preferences screen; a REJECTED request stays
                    // on the recorder.
                    if (state == Recorder.Request.STATE.ENDED)
                    {
                        // switch to the Settings view
                        val navController = Navigation.findNavController(fragment.requireActivity(), R.id.fragment_container_main)
                        navController.navigate(RecorderFragmentDirections.actionRecorderToPreferences())
                        // remove the menu options from view
                        (fragment.requireView().findViewById(R.id.layout_menu) as LinearLayout).visibility = View.GONE
                    }
                }
            }
        }
        catch (e: Exception)
        {
            LogManager.log(LogManager.LEVEL.WARNING, "RecorderFragment", "clickedMenuSettings", StringUtils.asString(e))
        }
    }
}
