/*
 * Runs the recording screen: button clicks become requests submitted to Recorder, and storage,
 * thermal and orientation monitors feed the fragment through listeners that are registered in
 * onResume and removed in onPause. On each resume it reads preferences, decides whether recording
 * should restart, links itself to Recorder and submits an INTERRUPT request whose onEnd callback
 * issues the start request if it is still wanted. Start, stop, ad hoc and settings actions each
 * build a UI-updater object, call it with STATE.NEW before submitting, and hand it to the request
 * callback. Voice notes use a SpeechRecognizer held in a field that cleanupSpeechRecognizer stops
 * and clears.
 */
package com.lansalor.client.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.lansalor.client.AppService
import com.lansalor.client.R
import com.lansalor.client.Recorder
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.model.app.Recording
import kotlin.jvm.internal.Ref
import com.lansalor.client.model.db.Track
import com.lansalor.client.monitors.OrientationMonitor
import com.lansalor.client.monitors.StorageMonitor
import com.lansalor.client.monitors.ThermalStatusMonitor
import com.lansalor.client.ui.HorizonView
import com.lansalor.client.utils.LogManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * The four interfaces are served by overrides below; the monitors reach this instance only after
 * requestListen(this, true), and Recorder only after Recorder.switchRecorderParent(this) in
 * onResume.
 */
class RecorderFragment : Fragment(), StorageMonitor.StorageListener,
    OrientationMonitor.HorizonStateChangeListener, Recorder.RecorderParent,
    ThermalStatusMonitor.ThermalStatusChangeListener {

    val SDF_HHMMSS = SimpleDateFormat("HH:mm:ss")
    val VOICEMEMO_MS:Long = 5000    // 5 seconds
    val TIMEOUT_ADHOC_MS:Long = 3000
    /**
     * Minimum gap between two accepted clicks. It is checked against the single clickedButtonMS,
     * which the menu, start, stop and ad hoc buttons share, so a click on one of them also blocks
     * the others for this window.
     */
    val DELTA_CLICK_MS:Long = 500
    /**
     * Reloaded from preferences on every onResume; when false, recordSpeech answers at once with
     * an empty text.
     */
    private var isVoiceNotesEnabled = false
    private var autostart = false
    /**
     * Kept so that showToast can skip making a new toast while the previous one is still on
     * screen.
     */
    private var toast: Toast? = null
    /**
     * Non-null only between recordSpeech and the next cleanupSpeechRecognizer, which stops it and
     * sets it back to null.
     */
    internal var speechRecognizer: SpeechRecognizer? = null
    /**
     * Time of the last click attempt. It is updated even when the click is rejected, so steady
     * fast tapping keeps being discarded.
     */
    private var clickedButtonMS:Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recorder, container, false)
    }

    /**
     * Undoes the registrations made in onResume and stops any speech recognition without
     * destroying the recognizer; destroying happens only in onDestroyView.
     */
    override fun onPause() {
        super.onPause()
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onPause", "")
        StorageMonitor.requestListen(this, false)
        ThermalStatusMonitor.requestListen(this, false)
        OrientationMonitor.requestListen(this, false)
        cleanupSpeechRecognizer(false)
    }

    override fun onResume() {
        super.onResume()
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onResume", "")
        // Without permissions the screen hands over to the welcome activity and returns before any
        // listener is registered or Recorder is linked.
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            startActivity(Intent(requireActivity(), WelcomeActivity::class.java))
            requireActivity().finish()
            return
        }
        // MainActivity.context must be set by now; the !! throws otherwise.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        isVoiceNotesEnabled = sharedPref.getBoolean(requireContext().getString(R.string.pref_recording_voicenotes_key), false)
        // The default comes from a string resource through toBoolean, so any text other than
        // "true" in any letter case gives false.
        autostart = sharedPref.getBoolean(MainActivity.context!!.getString(R.string.pref_recording_autostart_key), MainActivity.context!!.getString(R.string.pref_recording_autostart_default).toBoolean())
        OrientationMonitor.requestListen(this, true)
        ThermalStatusMonitor.requestListen(this, true)
        StorageMonitor.requestListen(this, true)

        // Decide whether or not to restart recording automatically once opened:
        // always if auto-start is enabled, otherwise only if the recorder was started
        // and a picture or a track was created less than "ageAutoStartStop" ago.
        var requestStartRecording = false
        if (autostart) {
            LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "start", "Resume recording because auto-start is enabled")
            requestStartRecording = true
        } else {
            var lastActiveTrack:Track? = null
            // runBlocking holds the calling thread until the track lookup finishes, so the
            // decision below always sees its result.
            runBlocking {
                lastActiveTrack = loadLastActiveTrack()
            }
            // Both values are stored as strings. Only the exact text "true" counts as started, and
            // toLong throws on a non-numeric picture time.
            val isRecorderStartedText = sharedPref.getString("recorder_started", "false")!!
            val lastPictureText = sharedPref.getString("recorder_lastpicture", "0")!!
            if (isRecorderStartedText == "true") {
                // With the default "0" the age equals the current epoch time in milliseconds, far
                // too large to trigger a resume.
                val ageLastPicture = System.currentTimeMillis() - lastPictureText.toLong()
                // A missing track gives Long.MAX_VALUE so that only the picture age can trigger.
                // For example, a picture taken 30000 ms ago resumes recording whenever
                // ageAutoStartStop is above 30000.
                val ageLastTrackCreated = if (lastActiveTrack == null) {
                    Long.MAX_VALUE
                } else {
                    System.currentTimeMillis() - lastActiveTrack!!.created
                }
                if (ageLastPicture<Recorder.ageAutoStartStop || ageLastTrackCreated<Recorder.ageAutoStartStop) {
                    LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "start", "Resume recording because "+ageLastPicture+"<"+Recorder.ageAutoStartStop+" or "+ageLastTrackCreated+"<"+Recorder.ageAutoStartStop)
                    requestStartRecording = true
                }
            }
        }

        // Link Recorder to the fragment
        Recorder.switchRecorderParent(this)

        // Update the user interface
        requireView().findViewById<ProgressBar>(R.id.wait_record_adhoc).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.wait_button_start).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.wait_button_stop).visibility = View.GONE
        // Called only once, from onStart, with Recorder's current recording flag.
        val updateUI = ButtonsVisibilityUpdater(this)

        // If recording is started submit a request just to update the UI for the user.
        // If recording is not started and starting was decided above, request starting it.
        val request = Recorder.Request(Recorder.Request.INVOKER.USER,
            Recorder.Request.ACTION.INTERRUPT,
            Recorder.isRecording,
            object : Recorder.Request.Callback {
                override fun onStart() {
                    LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onResume", "onStart")
                    if (Recorder.isRecording) {
                        requestStartRecording = false
                    }
                    updateUI(Recorder.isRecording)
                }
                // Progress events are only logged here.
                override fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?) {
                    LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onResume", "onUpdate: $event")
                }
                // A rejection is only logged; no start is issued from this branch.
                override fun onReject() {
                    LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onResume", "onReject")
                }
                // The error argument is ignored, so the start decision depends only on the
                // captured flag.
                override fun onEnd(error: Exception?) {
                    LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onResume", "onEnd")
                    if (requestStartRecording) {
                        // The Boolean local cannot be invoked, so this call resolves to the member
                        // method requestStartRecording, with allowResume true.
                        requestStartRecording(true)
                    }
                }
            }
        )
        Recorder.submitRequest(request)
    }

    /**
     * The recognizer is destroyed here, not merely stopped as in onPause, because the view it
     * reports to is going away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onDestroyView", "")
        cleanupSpeechRecognizer(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onViewCreated", "")
        requireActivity().window.setStatusBarColor(Color.parseColor("#55ffffff"))

        // Initial state shows only the start button. The ad hoc button is INVISIBLE rather than
        // GONE, so it keeps its place in the layout.
        requireView().findViewById<View>(R.id.view_menu_background).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.button_start).visibility = View.VISIBLE
        requireView().findViewById<ImageButton>(R.id.button_stop).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.button_record_adhoc).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.image_takingpicture).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.image_microphone).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.text_voicememo_status).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.image_picture_adhoc).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.wait_menu).visibility = View.GONE

        // Throttle shared by the buttons below; @Synchronized locks on this one object, so the
        // read and the update of clickedButtonMS happen together.
        val isClickedAllowed = object {
            @Synchronized
            operator fun invoke(target: String): Boolean {
                val now = System.currentTimeMillis()
                // Example: clicks at 0, 400 and 800 ms. At 400, 0+500 is not below 400, so it is
                // rejected and the time becomes 400. At 800, 400+500 is not below 800, so that
                // click is rejected too.
                val isAllowed = clickedButtonMS + DELTA_CLICK_MS < now
                clickedButtonMS = now
                if (!isAllowed) {
                    LogManager.log(LogManager.LEVEL.WARNING, "RecorderFragment", "isClickedAllowed", "Click on $target discarded")
                }
                return isAllowed
            }
        }

        // Setup click listeners for the buttons
        // Discard clicks that occur less than DELTA_CLICK_MS after the last one
        requireView().findViewById<Button>(R.id.button_menu).setOnClickListener {
            if (!isClickedAllowed("Menu")) {
                return@setOnClickListener
            }
            LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "onViewCreated.setOnClickListener", "Menu")
            if (requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility == View.GONE) {
                requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.view_menu_background).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.GONE
                requireView().findViewById<View>(R.id.view_menu_background).visibility = View.GONE
            }
        }
        // Tapping the background closes the menu and is not throttled.
        requireView().findViewById<View>(R.id.view_menu_background).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.GONE
            requireView().findViewById<View>(R.id.view_menu_background).visibility = View.GONE
        }
        requireView().findViewById<ImageButton>(R.id.button_start).setOnClickListener {
            if (!isClickedAllowed("Start")) {
                return@setOnClickListener
            }
            clickedStart()
        }
        requireView().findViewById<ImageButton>(R.id.button_stop).setOnClickListener {
            if (!isClickedAllowed("Stop")) {
                return@setOnClickListener
            }
            clickedStop()
        }
        requireView().findViewById<ImageButton>(R.id.button_record_adhoc).setOnClickListener {
            if (!isClickedAllowed("AdHoc")) {
                return@setOnClickListener
            }
            clickedAdhoc()
        }
        // The menu entries bypass the click throttle.
        requireView().findViewById<Button>(R.id.button_menu_help).setOnClickListener {
            clickedMenuHelp()
        }
        requireView().findViewById<Button>(R.id.button_menu_settings).setOnClickListener {
            clickedMenuSettings()
        }
        requireView().findViewById<Button>(R.id.button_menu_recordedtracks).setOnClickListener {
            clickedMenuRecordedTracks()
        }
        requireView().findViewById<Button>(R.id.button_menu_quit).setOnClickListener {
            clickedMenuQuit()
        }
    }


    /**
     * Logged at INFO only when either axis changes state; ordinary samples are logged at TRACE.
     */
    override fun onHorizonStateChange(pitch: OrientationMonitor.AxisData, roll: OrientationMonitor.AxisData) {
        if (pitch.isStateChanged || roll.isStateChanged) {
            LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "onHorizonStateChange", "Changed Pitch=${pitch} Roll=${roll}")
        } else {
            LogManager.log(LogManager.LEVEL.TRACE, "RecorderFragment", "onHorizonStateChange", "Pitch=${pitch} Roll=${roll}")
        }

        // Returns early when the layout holds no horizon view.
        if (requireView().findViewById<HorizonView>(R.id.view_horizon) == null) {
            return
        }
        // GOOD selects the ok color; any other state selects the bad color, for each axis on its
        // own.
        val colorHorz = requireContext().getColor(if (pitch.state == OrientationMonitor.HorizonState.GOOD) { R.color.horizon_ok } else { R.color.horizon_bad })
        val colorVert = requireContext().getColor(if (roll.state == OrientationMonitor.HorizonState.GOOD) { R.color.horizon_ok } else { R.color.horizon_bad })
        requireView().findViewById<HorizonView>(R.id.view_horizon).updateData(pitch.angle, roll.angle, colorHorz, colorVert)
        requireView().findViewById<HorizonView>(R.id.view_horizon).invalidate()
        // The toast appears only on a change into BAD, not on every sample while the device stays
        // tilted.
        if ((pitch.isStateChanged && pitch.state==OrientationMonitor.HorizonState.BAD)
                || (roll.isStateChanged && roll.state==OrientationMonitor.HorizonState.BAD)
        ) {
            showToast()
        }
    }

    /**
     * When the device is too hot, an image and a reason text cover the preview; they are hidden
     * again once the status is ok.
     */
    override fun onThermalStatusChange(isThermallyOk: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "onThermalStatusChange", "${isThermallyOk}")
        requireView().findViewById<ImageView>(R.id.image_hide_preview).visibility = if (isThermallyOk) { View.GONE } else { View.VISIBLE }
        requireView().findViewById<TextView>(R.id.text_hide_preview_reason).visibility = if (isThermallyOk) { View.GONE } else { View.VISIBLE }
    }

    /**
     * Only a low storage level while the fragment is visible opens the dialog; other calls just
     * log.
     */
    override fun onStorageChange(available: Int, isTooLow: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "onStorageChange", "available=${available} isTooLow=${isTooLow}")
        if (!isTooLow) {
            return
        }
        if (!this.isVisible) {
            return
        }
        // Posted with runOnUiThread so the dialog is built on the main thread whichever thread
        // delivers the callback.
        requireActivity().runOnUiThread(Runnable {
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.storage_title)
                    .setMessage(R.string.storage_low)
                    .setPositiveButton(R.string.general_ok, StorageDialogClickListener)
                    .show() })
    }

    private fun showToast() {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "showToast", "")
        // Check if Toast is not already shown.
        try {
            // When no toast exists yet or its view is null, the elvis throws; the catch logs it
            // and falls through to show a new toast.
            if (toast?.view?.isShown ?: throw NullPointerException()) {
                return
            }
        } catch (e: Exception) {
            LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "showToast", e.toString())
        }
        toast = Toast.makeText(requireActivity(), this.getString(R.string.recorder_horizon), Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * A button press starts with allowResume false, unlike the automatic start from onResume.
     */
    private fun clickedStart() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedStart", "")
        requestStartRecording(false)
    }

    private fun clickedStop() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedStop", "")
        requestStopRecording(false)
    }

    /**
     * The ad hoc updater is set to NEW before submitting, and the same updater goes to the
     * callback for the later states.
     */
    private fun clickedAdhoc() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedAdhoc", "")
        // Update UI before sending the request
        val updateUI = AdhocStateUpdater(this)
        updateUI(Recorder.Request.STATE.NEW)
        // Send the request to Recorder
        val request = Recorder.Request(Recorder.Request.INVOKER.USER,
                Recorder.Request.ACTION.RECORD_PICTURE_AND_VOICE_NOTE,
                Recorder.isRecording,
                AdhocRequestCallback(this, updateUI))
        Recorder.submitRequest(request)
    }

    /**
     * Called with false from the start button and with true from the onResume callback.
     */
    override fun requestStartRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestStartRecording", allowResume.toString())
        // Update UI before we send the request.
        val updateUI = StartRecordingUiUpdater(this)
        updateUI(Recorder.Request.STATE.NEW)
        // Send the request to Recorder.
        val request = Recorder.Request(Recorder.Request.INVOKER.USER,
            Recorder.Request.ACTION.START_RECORDING,
            allowResume,
            StartRecordingCallback(updateUI))
        Recorder.submitRequest(request)
    }

    override fun requestStopRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "requestStopRecording", allowResume.toString())
        // Update UI before we send the request.
        val updateUI = StopRecordingUiUpdater(this)
        updateUI(Recorder.Request.STATE.NEW)
        // Send the request
        val request = Recorder.Request(Recorder.Request.INVOKER.USER,
            Recorder.Request.ACTION.STOP_RECORDING,
            allowResume,
            StopRecordingCallback(updateUI))
        Recorder.submitRequest(request)
    }

    /**
     * Raised by location rather than by the user; the location travels with the request, and no UI
     * updater is used.
     */
    override fun requestTakePicture(location: Location?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "requestTakePicture", "")
        val request = Recorder.Request(Recorder.Request.INVOKER.LOCATION,
                Recorder.Request.ACTION.RECORD_PICTURE,
                location,
                TakePictureCallback(this))
        Recorder.submitRequest(request)
    }

    private fun clickedMenuHelp() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedMenuHelp", "")
         // Navigates first and then hides the menu layout.
         Navigation.findNavController(requireActivity(), R.id.fragment_container_main).navigate(RecorderFragmentDirections.actionRecorderToHelp())
        requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.GONE
    }

    /**
     * Unlike help and tracks, settings first submits a STOP_RECORDING request, passing true where
     * requestStopRecording passes allowResume; the rest is left to MenuSettingsRequestCallback.
     */
    private fun clickedMenuSettings() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedMenuSettings", "")
        // First ask Recorder to stop
        val updateUI = MenuSettingsStateUpdater(this)
        updateUI(Recorder.Request.STATE.NEW)
        val request = Recorder.Request(Recorder.Request.INVOKER.USER,
                Recorder.Request.ACTION.STOP_RECORDING,
                true,
                MenuSettingsRequestCallback(updateUI))
        Recorder.submitRequest(request)
    }

    private fun clickedMenuRecordedTracks() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedMenuRecordedTracks", "")
        Navigation.findNavController(requireActivity(), R.id.fragment_container_main).navigate(RecorderFragmentDirections.actionRecorderToTracks())
        requireView().findViewById<LinearLayout>(R.id.layout_menu).visibility = View.GONE
    }

    private fun clickedMenuQuit() {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "clickedMenuQuit", "")
        // The service is stopped before the activity finishes and removes its task.
        AppService.stop(requireActivity().applicationContext)
        requireActivity().finishAndRemoveTask()
    }

    /**
     * Progress of one recognition session, kept in a shared Ref box that starts at NEW.
     */
    enum class SPEECH_STATE { NEW, LISTENING, PROCESSING, FINISHED }

    /**
     * Start listening to the microphone and recognizing speech. The result is returned with the
     * callback once the user has finished the sentence.
     */
    fun recordSpeech(recording: Recording, callback: (String, Double) -> Unit) {
        // Each call creates a new recognizer in the speechRecognizer field; results arrive through
        // RecordSpeechListener, not through a return value.
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "recordSpeech", "")
        // With voice notes off the picture stays without a comment, as when a stop is queued
        if (!isVoiceNotesEnabled) {
            callback("", 100.0)
            return
        }
        // The picture just taken becomes the background of the ad hoc image, and the microphone
        // icon shows that listening is under way.
        val bitmap = BitmapFactory.decodeFile(recording.file.absolutePath)
        val drawable: Drawable = BitmapDrawable(resources, bitmap)
        requireView().findViewById<ImageView>(R.id.image_picture_adhoc).background = drawable
        requireView().findViewById<ImageView>(R.id.image_picture_adhoc).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.image_microphone).visibility = View.VISIBLE
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(MainActivity.context!!)
        // Create the intent
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Free-form recognition in the device's default locale, passed as a language tag.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "TEST TEST TEST TEST TEST TEST")
        // Set the listener
        val stateSpeech = Ref.ObjectRef<SPEECH_STATE>().apply { element = SPEECH_STATE.NEW }
        speechRecognizer?.setRecognitionListener(RecordSpeechListener(this, callback, stateSpeech))
        speechRecognizer?.startListening(speechRecognizerIntent)
    }

    /**
     * onPause passes false and only stops listening; onDestroyView passes true and also destroys
     * the recognizer. The field is cleared in both cases.
     */
    fun cleanupSpeechRecognizer(destroy: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "RecorderFragment", "cleanupSpeechRecognizer", destroy.toString())
        if (speechRecognizer != null) {
            speechRecognizer!!.stopListening()
            if (destroy) {
                speechRecognizer?.destroy()
            }
            speechRecognizer = null
        }
        // The view is touched only while the fragment is visible, since requireView throws when
        // there is no view.
        if (isVisible) {
            requireView().findViewById<ImageView>(R.id.image_picture_adhoc).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.image_microphone).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.text_voicememo_status).visibility = View.GONE
        }
    }

    /**
     * requireView throws if Recorder asks for the preview while the fragment has no view.
     */
    override fun getRecorderPreviewView():PreviewView {
        LogManager.log(LogManager.LEVEL.DEBUG, "RecorderFragment", "getRecorderPreviewView", "")
        return requireView().findViewById<PreviewView>(R.id.view_finder)
    }

}
