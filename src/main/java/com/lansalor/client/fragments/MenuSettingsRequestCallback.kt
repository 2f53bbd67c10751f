/*
 * Relays the progress of a request submitted from the settings menu to a MenuSettingsStateUpdater.
 * Start, end and reject map to the STARTED, ENDED and REJECTED states. onUpdate only logs and
 * changes no state.
 */
package com.lansalor.client.fragments

import com.lansalor.client.Recorder
import com.lansalor.client.utils.LogManager

internal class MenuSettingsRequestCallback(private val updateUI: MenuSettingsStateUpdater) : Recorder.Request.Callback
{
    override fun onStart()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedMenuSettings.submitRequest", "onStart")
        updateUI(Recorder.Request.STATE.STARTED)
    }

    override fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?)
    {
        // Update events and their arguments are dropped, and the log line does not even name the
        // event.
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedMenuSettings.submitRequest", "onUpdate")
    }

    // The error is ignored. ENDED hides the wait icon and opens the preferences screen.
    override fun onEnd(error: Exception?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedMenuSettings.submitRequest", "onEnd")
        updateUI(Recorder.Request.STATE.ENDED)
    }

    override fun onReject()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "clickedMenuSettings.submitRequest", "onReject")
        updateUI(Recorder.Request.STATE.REJECTED)
    }
}
