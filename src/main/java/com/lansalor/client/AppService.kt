/*
 * Acts as the Recorder's parent while running: each request method logs, then submits one Recorder
 * request, and no preview view is offered. The companion's instance is set in onCreate and cleared
 * in onDestroy, so it is non-null only while a service object is alive. stop uses it to hide the
 * notification before it asks the system to stop the service.
 */
package com.lansalor.client

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.camera.view.PreviewView
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StickyService

/**
 * The foreground service that MainActivity starts on resume. When background recording is on, the
 * Recorder is handed to it on pause: it then keeps recording, with no preview.
 */
class AppService : StickyService(), Recorder.RecorderParent {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // instance is cleared before the stop request is submitted, so code that reads it from
        // here on finds no service.
        instance = null
        // Quit stops the service so that recording does not continue after the app closes.
        if (Recorder.isRecording) requestStopRecording(false)
        super.onDestroy()
    }

    override fun requestStartRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "AppService", "requestStartRecording", allowResume.toString())
        // Start and stop go in as SYSTEM requests carrying allowResume, while picture requests
        // below go in as LOCATION requests carrying the location, which may be null.
        Recorder.submitRequest(Recorder.Request(Recorder.Request.INVOKER.SYSTEM, Recorder.Request.ACTION.START_RECORDING, allowResume, null))
    }

    override fun requestStopRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "AppService", "requestStopRecording", allowResume.toString())
        Recorder.submitRequest(Recorder.Request(Recorder.Request.INVOKER.SYSTEM, Recorder.Request.ACTION.STOP_RECORDING, allowResume, null))
    }

    override fun requestTakePicture(location: Location?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "AppService", "requestTakePicture", "")
        Recorder.submitRequest(Recorder.Request(Recorder.Request.INVOKER.LOCATION, Recorder.Request.ACTION.RECORD_PICTURE, location, null))
    }

    override fun getRecorderPreviewView(): PreviewView? = null

    companion object {
        const val NOTIFICATION_ID = 1

        var instance: AppService? = null
            private set

        fun start(context: Context) {
            LogManager.log(LogManager.LEVEL.DEBUG, "AppService", "start", "")
            context.startService(Intent(context, AppService::class.java)
                .putExtra("iconId", R.drawable.notification_icon_small)
                .putExtra("notificationId", NOTIFICATION_ID))
        }

        fun stop(context: Context) {
            LogManager.log(LogManager.LEVEL.DEBUG, "AppService", "stop", "")
            // With no live instance the notification call is skipped, but stopService is still
            // sent.
            instance?.hideNotification()
            context.stopService(Intent(context, AppService::class.java))
        }
    }
}
