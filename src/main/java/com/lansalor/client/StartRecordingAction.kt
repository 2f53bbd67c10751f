/*
 * Starts a recording session from the app's settings and hands the state to the shared Recorder
 * object. It can run through invoke or be called directly once camera binding finishes. It copies
 * settings into Recorder, then either resumes or closes the last active track. It ensures a
 * current track exists and sets the starting picture size. It then starts location listening, the
 * auto-stop monitor, the notification and an optional wakelock. The START_RECORDING request is
 * marked ended only after all of this.
 */
package com.lansalor.client

import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.db.Track
import com.lansalor.client.monitors.LocationMonitor
import com.lansalor.client.monitors.StorageMonitor
import com.lansalor.client.utils.LogManager
import kotlinx.coroutines.runBlocking

class StartRecordingAction(private val allowResume: Boolean) : () -> Unit {

    override fun invoke() {
        startRecording()
    }

    internal fun startRecording() {
        Recorder.autostart = Recorder.sharedPreferences.getBoolean(
            MainActivity.context!!.getString(R.string.pref_recording_autostart_key),
            MainActivity.context!!.getString(R.string.pref_recording_autostart_default).toBoolean()
        )
        // The setting is read as minutes and turned into milliseconds, so "5" gives 300000.
        Recorder.ageAutoStartStop = 60000L * java.lang.Long.parseLong(
            Recorder.sharedPreferences.getString(
                MainActivity.context!!.getString(R.string.pref_recording_autostop_key),
                MainActivity.context!!.getString(R.string.pref_recording_autostop_default)
            )!!
        )
        Recorder.sizeMax = java.lang.Long.parseLong(
            Recorder.sharedPreferences.getString(
                MainActivity.context!!.getString(R.string.pref_upload_size_key),
                MainActivity.context!!.getString(R.string.pref_upload_size_default)
            )!!
        )
        // The stored upload size is in decimal megabytes, so "50" becomes 50000000 bytes.
        Recorder.sizeMax *= (1000 * 1000).toLong()
        Recorder.orientationCorrection = Integer.parseInt(
            Recorder.sharedPreferences.getString(
                MainActivity.context!!.getString(R.string.pref_recording_orientationcorrection_key),
                MainActivity.context!!.getString(R.string.pref_recording_orientationcorrection_default)
            )!!
        )

        StorageMonitor.requestListen(Recorder, true)

        var lastActiveTrack: Track? = null
        // runBlocking holds the calling thread until loadActiveTrack returns.
        runBlocking {
            lastActiveTrack = loadActiveTrack()
        }
        if (allowResume) {
            if (lastActiveTrack != null) {
                Recorder.track = lastActiveTrack
            }
        } else {
            // When resuming is not allowed, a leftover active track is set to CLOSED and written
            // back before a new track is created.
            if (lastActiveTrack != null) {
                lastActiveTrack!!.state = Track.TrackState.CLOSED.value
                runBlocking {
                    DataManager.update(lastActiveTrack!!)
                }
            }
        }

        // Without resume, or with no track kept, a new track starts at size 0. A resumed one takes
        // its stored picture size, and 0 if none is recorded.
        if (!allowResume || Recorder.track == null) {
            // cameraModule and lensConfiguration must already be set, or the !! calls throw.
            Recorder.track = DataManager.createTrack(
                Recorder.cameraModule!!,
                Recorder.lensConfiguration!!
            )
            Recorder.size = 0
        } else {
            runBlocking {
                Recorder.size = DataManager.getSizePictures(Recorder.track!!.uid) ?: 0L
            }
        }

        LocationMonitor.requestListen(Recorder, true, false)
        // commit writes the flag synchronously before the monitors start.
        Recorder.sharedPreferences.edit().putString("recorder_started", "true")
            .commit()

        // A fresh monitor is created on every start and replaces any earlier reference.
        Recorder.autoStopMonitor = Recorder.AutoStopMonitor()
        Recorder.autoStopMonitor?.start()
        Recorder.isRecording = true

        Recorder.sleepRequestThread = 100

        var configMessage = ""
        // Builds one space-separated "key=value" line from every stored preference for the log.
        for (e in Recorder.sharedPreferences.all.entries) {
            configMessage += e.key + "=" + e.value + " "
        }
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "startRecording", configMessage)

        AppService.instance?.updateNotification(
            MainActivity.context!!.getString(R.string.notification_title_recording),
            ""
        )

        // A wakelock is requested only when background recording is turned off.
        val requestWakelock = !Recorder.sharedPreferences.getBoolean(
            MainActivity.context!!.getString(R.string.pref_recording_background_key),
            MainActivity.context!!.getString(R.string.pref_recording_background_default).toBoolean()
        )
        if (requestWakelock) {
            WakelockManager.request("Recorder", true)
        }

        Recorder.markRequestEnded(Recorder.Request.ACTION.START_RECORDING)
    }
}
