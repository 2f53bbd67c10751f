/*
 * Hosts the main screen and ties its lifecycle to the app's singletons. onCreate logs device and
 * app version details, publishes this instance through the companion object, inflates the fragment
 * container and forces DataManager and CameraUtility to initialise, showing a dialog that exits
 * the process if that throws. onResume registers for battery and upload callbacks and starts
 * Communicator and AppService; onPause removes both registrations, so the listeners are held only
 * while the activity is in the foreground. Before unregistering, onPause may hand an active
 * recording to the running service. Battery and upload callbacks become dialogs or toasts, and
 * back presses are first offered to a visible preferences screen.
 */
package com.lansalor.client.activities

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.lansalor.client.AppService
import com.lansalor.client.BuildConfig
import com.lansalor.client.Communicator
import com.lansalor.client.DataManager
import com.lansalor.client.R
import com.lansalor.client.Recorder
import com.lansalor.client.Uploader
import com.lansalor.client.fragments.PreferencesFragment
import com.lansalor.client.fragments.RecorderFragment
import com.lansalor.client.model.app.Battery
import com.lansalor.client.model.db.Track
import com.lansalor.client.monitors.BatteryMonitor
import com.lansalor.client.utils.CameraUtility
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StringUtils

const val KEY_EVENT_EXTRA = "key_event_extra"
const val KEY_EVENT_ACTION = "key_event_action"

class MainActivity : AppCompatActivity()
    , BatteryMonitor.BatteryListener
    , Uploader.TrackUploadListener {

    companion object {
        /**
         * Set to the most recently created instance in onCreate and read elsewhere as a static
         * handle; it is null until the first onCreate.
         */
        var activity: MainActivity? = null
        /**
         * Holds the same instance as a Context; onPause and onBatteryChange dereference it with
         * !!, which relies on onCreate having run first.
         */
        var context: Context? = null
    }
    private lateinit var container: FrameLayout
    // Build-time switch read in onPause: when true, an ongoing recording is not moved to the
    // background service.
    private val PLAYSTORE_RESTRICTIONS = BuildConfig.PLAYSTORE_RESTRICTIONS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Get version name
        var appVersionName: String
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            appVersionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the version slot in the log line shows the exception
            // message in parentheses instead of a version name.
            appVersionName = " (" + e.message + ")"
        }
        // The OS name is found by reflecting over Build.VERSION_CODES for the first int constant
        // equal to SDK_INT; if none matches, firstOrNull yields null and the log shows the text
        // null.
        LogManager.log(
            LogManager.LEVEL.INFO, "MainActivity", "onCreate", "OS: " + Build.VERSION_CODES::class.java.fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == Build.VERSION.SDK_INT }?.name + " " +
                    "Version: " + Build.VERSION.RELEASE + " " +
                    "Code: " + Build.VERSION.SDK_INT + " " +
                    "Brand: " + Build.BRAND + " " +
                    "Model: " + Build.MODEL + " " +
                    "AppVersion: " + appVersionName
        )
        // The companion references are published before the layout and the init block below, so
        // code reached from that block can already use them.
        context = this
        activity = this
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.fragment_container_main)

        // Init app
        try {
            // Naming the objects as bare expressions forces their one-time initialisation here, so
            // a failure surfaces at startup; an exception thrown in an object's initialiser
            // reaches the catch as a Throwable such as ExceptionInInitializerError.
            DataManager
            CameraUtility
        } catch (t: Throwable) { LogManager.log(
            LogManager.LEVEL.FATAL,
            "MainActivity",
            "onCreate",
            StringUtils.asString(t)
        )
            t.printStackTrace()
            // Pressing OK ends the whole process with System.exit(0) rather than just finishing
            // this activity.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_initialisation_error_title))
                .setMessage(getString(R.string.main_initialisation_error_message, t.toString()))
                .setPositiveButton(R.string.general_ok) { _, _ -> System.exit(0) }
                .show()
        }
    }

    override fun onPause() {
        super.onPause()
        LogManager.log(LogManager.LEVEL.INFO, "MainActivity", "onPause", "")
        if (getRecorderFragmentIfActive() != null) Recorder.isRecording

        // Keep recording
        val backgroundRecordingEnabled = PreferenceManager.getDefaultSharedPreferences(context!!).getBoolean(context!!.getString(R.string.pref_recording_background_key), context!!.getString(R.string.pref_recording_background_default).toBoolean())
        if (backgroundRecordingEnabled && Recorder.isRecording) {
            if (PLAYSTORE_RESTRICTIONS) {
                LogManager.log(
                    LogManager.LEVEL.INFO,
                    "MainActivity",
                    "onPause",
                    "No bkg recorder needed. PlayStore restrictions in effect"
                )
            } else {
                // The recorder moves to the service so that recording continues after the activity
                // leaves the foreground.
                // After Quit the service is gone, and its stop ends the recording.
                AppService.instance?.let { Recorder.switchRecorderParent(it) }
            }
        } else {
            // Logs both flags so the reason is visible, e.g. (false true) when a recording is
            // running but background recording is turned off.
            LogManager.log(
                LogManager.LEVEL.INFO,
                "MainActivity",
                "onPause",
                "No bkg recorder needed ($backgroundRecordingEnabled ${Recorder.isRecording})"
            )
        }

        // Unregister listeners
        Uploader.requestListen(this, false)
        BatteryMonitor.requestListen(this, false)

    }

    override fun onResume() {
        super.onResume()
        LogManager.log(LogManager.LEVEL.INFO, "MainActivity", "onResume", "")
        // These registrations mirror the unregistration in onPause, so each foreground period adds
        // and removes this activity once.
        BatteryMonitor.requestListen(this, true)
        Uploader.requestListen(this, true)


        try {
            // Communicator is started on every resume; a failure is treated as fatal, like an init
            // failure, with a dialog whose OK button exits the process.
            Communicator.start()
        } catch (t: Throwable) {
            LogManager.log(
                LogManager.LEVEL.FATAL,
                "MainActivity",
                "onResume",
                StringUtils.asString(t)
            )
            t.printStackTrace()
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.main_resume_error_title))
                .setMessage(getString(R.string.main_resume_error_message, t.toString()))
                .setPositiveButton(R.string.general_ok) { _, _ -> System.exit(0) }
                .show()
        }
        // Drops the translucent status bar, lets the window paint the system bar background, asks
        // for dark status-bar icons and lets content extend under the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The application context is passed so that starting the service is not tied to this
        // activity instance.
        AppService.start(applicationContext)
    }

    override fun onBackPressed() {
        LogManager.log(LogManager.LEVEL.INFO, "MainActivity", "onBackPressed", "")
        val fragment = getPreferencesFragmentIfActive()
        // A handleBack result of false consumes the press. With no preferences screen, fragment is
        // null, null == false is false, and the press falls through to the default handling; true
        // also falls through.
        if (fragment?.handleBack() == false) return
        super.onBackPressed()
    }

    override fun onBatteryChange(
        battery: Battery,
        isChangedOkay: Boolean,
        isChangedCharging: Boolean
    ) {
        LogManager.log(
            LogManager.LEVEL.INFO,
            "MainActivity",
            "onBatteryChange",
            "BatteryMonitor " +
                    "isChangedOkay=$isChangedOkay " +
                    "isOkay=" + battery.isOkay + " " +
                    "isChangedCharging=$isChangedCharging " +
                    "isCharging=" + battery.isCharging
        )
        val message: Int
        // Only transitions matter: the alert shows when the okay state changed and is now false.
        // Because the branches are chained with else-if, when both states change at once, e.g. the
        // battery turns low and is unplugged in the same event, only the dialog appears and the
        // not-charging toast is skipped.
        if (isChangedOkay && !battery.isOkay) {
            message = R.string.battery_low
            AlertDialog.Builder(this)
                .setTitle(R.string.battery_title)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok) { _, _ -> }
                .show()
        } else if (isChangedCharging && !battery.isCharging) {
            message = R.string.battery_notcharging
            Toast.makeText(context!!, getString(message), Toast.LENGTH_LONG).show()
        }
    }

    // Per-track uploads need no UI here; this class reports only the completion of all uploads.
    override fun onTrackUpload(track: Track) {}

    override fun onAllTracksUploaded() {
        LogManager.log(LogManager.LEVEL.DEBUG, "MainActivity", "onAllTracksUploaded", "")
        val recorderFragment = getRecorderFragmentIfActive()
        // Recording suppresses the dialog only when the recorder screen is present; without that
        // screen, isRecording is taken as false even if Recorder reports a recording.
        val isRecording = if (recorderFragment == null) false else Recorder.isRecording
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "MainActivity",
            "onAllTracksUploaded",
            isRecording.toString()
        )
        if (isRecording) return
        // runOnUiThread runs the block at once when called on the UI thread and otherwise posts it
        // there, so the dialog is always built on the UI thread whichever thread delivers the
        // callback.
        runOnUiThread {
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.main_alltracksuploaded_title)
                .setMessage(R.string.main_alltracksuploaded_message)
                .setPositiveButton(R.string.general_ok) { _, _ -> }
                .show()
        }
    }

    // Searches only the children of each top-level fragment, one level deep, and returns the first
    // RecorderFragment; one attached directly to the activity's fragment manager, or nested
    // deeper, is not found.
    private fun getRecorderFragmentIfActive(): RecorderFragment? {
        LogManager.log(LogManager.LEVEL.DEBUG, "MainActivity", "getRecorderFragmentIfActive", "")
        for (fragment in supportFragmentManager.fragments) {
            for (childFragment in fragment.childFragmentManager.fragments) {
                if (childFragment is RecorderFragment) return childFragment
            }
        }
        return null
    }

    // Uses the same one-level search as getRecorderFragmentIfActive and returns the first
    // PreferencesFragment, or null when none is attached.
    private fun getPreferencesFragmentIfActive(): PreferencesFragment? {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "MainActivity",
            "getPreferencesFragmentIfActive",
            ""
        )
        for (fragment in supportFragmentManager.fragments) {
            for (childFragment in fragment.childFragmentManager.fragments) {
                if (childFragment is PreferencesFragment) return childFragment
            }
        }
        return null
    }
}
