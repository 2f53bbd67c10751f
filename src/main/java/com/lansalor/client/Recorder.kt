/*
 * Recorder turns start, stop, picture, picture-with-voice-note and interrupt commands into a queue
 * of Request objects and runs them one at a time against a CameraX ImageCapture use case.
 * submitRequest filters and appends requests, runRequestLoop polls the queue head and launches a
 * handleRequest coroutine for it, and handleRequest moves the request from NEW to STARTED,
 * dispatches the action, then waits until markRequestEnded (often called from a camera executor
 * thread) sets ENDED. The shared state is request, requests, isRecording, track and size, all read
 * and written from several threads and coroutines. Location, storage, thermal and app-lifecycle
 * listener callbacks feed this state or call back into the parent to raise new requests.
 * switchRecorderParent must have set a parent before a start request runs, because startRecording
 * dereferences it with !!.
 */
package com.lansalor.client

import android.location.Location
import android.util.DisplayMetrics
import android.util.Size
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.CameraModule
import com.lansalor.client.model.app.LensConfiguration
import com.lansalor.client.model.app.Recording
import com.lansalor.client.model.db.Track
import com.lansalor.client.monitors.LocationMonitor
import com.lansalor.client.monitors.OrientationMonitor
import com.lansalor.client.monitors.StorageMonitor
import com.lansalor.client.monitors.ThermalStatusMonitor
import com.lansalor.client.utils.AppLifecycleWatcher
import com.lansalor.client.utils.CameraUtility
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.MathUtility
import com.lansalor.client.utils.StringUtils
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Singleton that listens to four monitors; its init block starts the request loop on first access,
 * and sharedPreferences needs MainActivity.context to be non-null at that moment.
 */
object Recorder: StorageMonitor.StorageListener, LocationMonitor.OnLocationChangeListener, ThermalStatusMonitor.ThermalStatusChangeListener, AppLifecycleWatcher.AppLifecycleStateChangedListener {

    /**
     * One queued command. handleRequest casts obj by action: START_RECORDING and STOP_RECORDING
     * need a Boolean allowResume, RECORD_PICTURE takes a Location or null, and the other actions
     * ignore it.
     */
    class Request(
        val invoker: INVOKER,
        val action: ACTION,
        val obj: Any?,
        val callback: Callback?) {

        /**
         * Only USER matters in handleRequest: a picture taken for a USER request counts as manual,
         * and manual pictures continue with a voice note.
         */
        enum class INVOKER {
            SYSTEM,
            LOCATION,
            USER
        }

        enum class ACTION {
            STOP_RECORDING,
            START_RECORDING,
            RECORD_PICTURE, // Without Voice note
            RECORD_PICTURE_AND_VOICE_NOTE,
            INTERRUPT
        }

        /**
         * The ordinals index ms, so the order NEW, STARTED, ENDED, REJECTED must stay aligned with
         * the four slots of ms.
         */
        enum class STATE {
            NEW,
            STARTED,
            ENDED,
            REJECTED
        }
        enum class EVENT {
            PICTURE_START,
            PICTURE_END,
            RECORD_VOICE
        }

        var state: STATE = STATE.NEW
            set(value) {
                field = value
                ms[state.ordinal] = System.currentTimeMillis()
            }
        /**
         * Slot 0 holds the creation time, which is also the base of the 30-second expiry; -1 marks
         * a state not yet reached.
         */
        var ms = longArrayOf(System.currentTimeMillis(), -1, -1, -1)
        /**
         * Set by markRequestEnded and handed to Callback.onEnd.
         */
        var error: java.lang.Exception? = null
        /**
         * Progress marker that takePicture sets to "1" through "4"; toString includes it, so an
         * expired capture's log shows how far it got.
         */
        var trace = ""

        override fun toString(): String {
            return "Action=${action} Invoker=${invoker} State=${state} Created=${ms[STATE.NEW.ordinal]} Trace=${trace}"
        }

        /**
         * Every call into a Callback is wrapped in try/catch by the loop code, so a throwing
         * callback only logs. An exception from onStart also ends the request with that error.
         */
        interface Callback {
            fun onStart()
            fun onUpdate(event: Recorder.Request.EVENT, vararg objects: Any?)
            fun onEnd(error: java.lang.Exception?)
            fun onReject()
        }
    }

    /**
     * Background thread that checks once per second how long ago the last picture was saved, and
     * asks the parent to stop recording without resume once that age passes ageAutoStartStop. It
     * keeps asking each second while over the limit; submitRequest turns away a second
     * STOP_RECORDING while one is queued.
     */
    class AutoStopMonitor: Thread() {

        /**
         * Written by the onImageSaved callback on the camera executor thread and read by this
         * thread.
         */
        var msLastPicture = System.currentTimeMillis()
        var cont = true

        override fun run() {
            LogManager.log(LogManager.LEVEL.INFO, "Recorder", "AutoStopMonitor.run", "")
            while (cont) {
                LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "AutoStopMonitor.run", "")
                val age = System.currentTimeMillis() - msLastPicture
                // With ageAutoStartStop at 60000 and the last picture saved 61000 ms ago, a stop
                // is requested. At the default Long.MAX_VALUE this branch is never taken.
                if (age > ageAutoStartStop) {
                    LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "AutoStopMonitor.run", "Stop recording because $age>$ageAutoStartStop")
                    parent?.requestStopRecording(false)
                } else {
                    LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "AutoStopMonitor.run", "$age<$ageAutoStartStop")
                }
                sleep(1000)
                // In timed mode, startRecording does not listen for locations, so this loop
                // produces a picture request each second instead.
                if (DEV_TIMED_RECORDING) {
                    if (isRecording)
                        parent?.requestTakePicture(null)
                    else {
                        LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "AutoStopMonitor.run", "Not recording => No requests for picture")
                    }
                }
            }
            LogManager.log(LogManager.LEVEL.INFO, "Recorder", "AutoStopMonitor.run", "Stopped")
        }
    }

    /**
     * The parent is the lifecycle owner the camera binds to. Location, auto-stop and timed
     * triggers go through these methods rather than calling submitRequest directly. A null preview
     * view means nothing is on screen, and then only ImageCapture is bound.
     */
    interface RecorderParent: LifecycleOwner {
        fun requestStartRecording(allowResume: Boolean)
        fun requestStopRecording(allowResume: Boolean)
        fun requestTakePicture(location: Location?)
        fun getRecorderPreviewView(): PreviewView?
    }

    /**
     * bindCameraUseCases passes null on success or the exception thrown while binding.
     */
    interface OnBindUseCasesFinished {
        fun onBindUseCasesFinished(exception: java.lang.Exception?)
    }

    val DEV_TIMED_RECORDING = BuildConfig.DEV_TIMED_RECORDING
    private val PLAYSTORE_RESTRICTIONS = BuildConfig.PLAYSTORE_RESTRICTIONS
    val THERMAL_STATUS = BuildConfig.THERMAL_STATUS
    val DELAY_ADHOC_MS = 200L
    /**
     * Polling period of runRequestLoop in milliseconds; startRecording and stopRecording both
     * reset it to 1000.
     */
    var sleepRequestThread = 1000L
    /**
     * Measured from the request's creation (ms[0]), so time spent waiting in the queue counts
     * toward it.
     */
    val TIMEOUT = 30L * 1000L
    val SDF_YYYYMMDD_HHMMSS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Set only by switchRecorderParent; setupCamera calls in switchRecorderParent,
     * applyThermalRestrictions and startRecording use parent!!.
     */
    private var parent: RecorderParent? = null

    /**
     * Rebuilt on every bind; takePicture ends the request with an error while it is null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Non-null means use cases are bound, and the code uses it as that flag. Only a successful
     * bind sets it, and the clearing in unbindCameraUseCases runs later on the UI thread.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Kept so the next bind can detach the old preview's surface provider before binding new use
     * cases.
     */
    private var preview: Preview? = null
    private lateinit var camera: Camera


    /**
     * Kept after a stop with allowResume true, so a later start with allowResume continues the
     * same track.
     */
    var track: Track? = null
    var isRecording = false
    var rotation = Surface.ROTATION_0
    var displayWidthPixels = 0
    var displayHeightPixels = 0
    /**
     * Bytes of pictures saved into the current track, added in onImageSaved and reset when
     * takePicture opens a new track.
     */
    var size = 0L
    var sizeMax = 0L
    /**
     * Updated by onStorageChange; takePicture refuses to capture while it is false.
     */
    var isStorageOk = true
    var ageAutoStartStop = Long.MAX_VALUE
    var autoStopMonitor: AutoStopMonitor? = null
    var wasLocationAllowedByRules = false
    /**
     * Starts false, so takePicture refuses until ThermalStatusMonitor reports a good status; only
     * changes trigger applyThermalRestrictions.
     */
    var isThermallyOk: Boolean = false

    var cameraModule: CameraModule? = null
    var lensConfiguration: LensConfiguration? = null
    /**
     * Degrees added to the GPS course to get the yaw stored with each picture.
     */
    var orientationCorrection = 0
    /**
     * Read from preferences on each bind and passed to ImageCapture.Builder.setCaptureMode.
     */
    var captureMode = 0

    /**
     * When true, an allowed location while idle asks the parent to start recording with resume,
     * and stopRecording keeps listening for locations.
     */
    var autostart = false
    internal var jobRequest: Job? = null  // Job handling the current request
    /**
     * ImageCapture callbacks run here one after another; destroy shuts it down.
     */
    private var cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set from the camera module on each bind; front-facing selects the mirroring in takePicture
     * and addMetadata.
     */
    var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    internal val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)

    /**
     * The head is the request in progress; it stays in the deque until it ends or expires, so
     * submitRequest's duplicate and RECORD_PICTURE checks also count the current request.
     */
    var requests = ConcurrentLinkedDeque<Request>()
    /**
     * Current request, shared by runRequestLoop, the handleRequest coroutine and the camera
     * callbacks; null means idle.
     */
    var request: Request? = null

    /**
     * Runs once on first access. Any exception escaping the request loop is logged with its stack
     * trace and then finishes the activity.
     */
    init {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "init", "")

        // Start the request loop
        GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
            LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "init.CoroutineExceptionHandler", exception.toString())
            // The stack trace is rendered into a string so that LogManager records it in full.
            val sw = StringWriter()
            exception.printStackTrace(PrintWriter(sw))
            LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "init.CoroutineExceptionHandler", sw.toString())
            exception.printStackTrace()
            // finish is posted to the UI thread because the handler may run on any coroutine
            // thread.
            MainActivity.activity!!.runOnUiThread {
                MainActivity.activity?.finish()
            }
        }) {runRequestLoop()}

        ThermalStatusMonitor.requestListen(this, true)

        // App-lifecycle events are only needed when the build restricts background recording.
        if (PLAYSTORE_RESTRICTIONS)
            AppLifecycleWatcher.requestListen(this, true)
    }


    /**
     * No action beyond the log, whether or not restrictions apply.
     */
    override fun onAppLifecycleForeground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onAppLifecycleForeground", "")

        if (!PLAYSTORE_RESTRICTIONS) return
    }

    /**
     * With restrictions active, going to the background stops an active recording with allowResume
     * true, so the track and its stored uid survive. The request is queued directly as a USER
     * request.
     */
    override fun onAppLifecycleBackground() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onAppLifecycleBackground", "")

        if (!PLAYSTORE_RESTRICTIONS) return

        if (!isRecording) return

        submitRequest(Request(Request.INVOKER.USER, Request.ACTION.STOP_RECORDING, true, null))
    }

    /**
     * The camera stays bound when recording or when the new parent shows a preview, and is
     * released otherwise. Thermal state is not checked here.
     */
    fun switchRecorderParent(recorderParent: RecorderParent) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "switchRecorderParent", "")

        parent = recorderParent

        if (isRecording || parent?.getRecorderPreviewView() != null)
            setupCamera(parent!!, null)
        else
            unbindCameraUseCases()
    }


    /**
     * Runs only when the thermal status changes. Cooling down rebinds a needed but unbound camera;
     * overheating releases a bound camera, if recording or a preview still needs it.
     */
    private fun applyThermalRestrictions() {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "applyThermalRestrictions", "isThermallyOk=${isThermallyOk}")

        if (isThermallyOk) {
            if (isRecording || parent?.getRecorderPreviewView() != null)
                if (cameraProvider == null)
                    setupCamera(parent!!, null)
        } else {
            if (isRecording || parent?.getRecorderPreviewView() != null)
                if (cameraProvider != null)
                    unbindCameraUseCases()
        }
    }

    /**
     * Synchronized so that the checks and the add cannot interleave between callers. A plain
     * RECORD_PICTURE is only accepted into an empty queue, so pictures never pile up behind other
     * work. Any action already queued, including the current one, rejects a new request for the
     * same action: a second STOP_RECORDING is rejected, while a START_RECORDING would be queued
     * behind it.
     */
    @Synchronized fun submitRequest(request: Request) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "submitRequest", "${request}")

        if (request.action == Request.ACTION.RECORD_PICTURE)
            if (!requests.isEmpty()) {
                LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "submitRequest", "Skip (not first to be processed): ${request}")
                request.state = Request.STATE.REJECTED
                try {
                    request.callback?.onReject()
                } catch (e: java.lang.Exception) {
                    LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "submitRequest", "${StringUtils.asString(e)}")
                }
                return
            }

        // If a similar request already in the queue => Decline the request
        for (it in requests) {
            if (it.action == request.action) {
                LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "submitRequest", "Skip (already in queue): ${request}")
                request.state = Request.STATE.REJECTED
                try {
                    request.callback?.onReject()
                } catch (e: java.lang.Exception) {
                    LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "submitRequest", "${StringUtils.asString(e)}")
                }
                return
            }
        }

        requests.add(request)
    }

    // Request loop, launched once when the object is created
    suspend fun runRequestLoop() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "runRequestLoop", "")

        var msLastRequest = 0L

        while (true) {
            // Verify a current request is expired => Reject it
            request?.let { req ->
                if (req.ms[0] + TIMEOUT < System.currentTimeMillis()) {
                    LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "runRequestLoop", "Rejecting an expired request $request")
                    // The handler coroutine is cancelled and awaited before the fields are
                    // cleared, so it cannot touch request after this point. runBlocking holds the
                    // loop's thread until then.
                    runBlocking { jobRequest?.cancelAndJoin() }
                    requests.remove(req)
                    request = null
                    jobRequest = null
                    try {
                        req.callback?.onReject()
                    } catch (e: java.lang.Exception) {
                        LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "runRequestLoop", "Error calling onReject on $request: ${e.toString()}")
                    }
                }
            }
            // Get a new request
            ?: run {
                // peekFirst leaves the request in the deque; handleRequest or the expiry branch
                // removes it.
                request = requests.peekFirst()

                // Launch a coroutine to handle a new request
                if (request != null) {
                    msLastRequest = System.currentTimeMillis()
                    // The handler only logs, so if handleRequest throws, the request stays current
                    // until the timeout rejects it.
                    jobRequest = GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
                        LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "runRequestLoop", "${StringUtils.asString(exception)}")
                    }) {
                        handleRequest()
                    }
                }
            }

            delay(sleepRequestThread)
        }
    }

    // Clean up.
    fun destroy() {
        // Stops the worker thread, the auto-stop thread and all four listener registrations. The
        // request loop is not stopped here.
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "destroy", "")

        cameraExecutor.shutdown()
        LocationMonitor.requestListen(this, false, false)
        ThermalStatusMonitor.requestListen(this, false)
        StorageMonitor.requestListen(this, false)
        AppLifecycleWatcher.requestListen(this, false)
        autoStopMonitor?.cont = false
    }

    // Runs in its own coroutine for the current request until the request is cleared
    internal suspend fun handleRequest() {
        // Captured first because request is null by the time the loop exits.
        val requestAsString = request.toString()
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "handleRequest", "Start loop for ${request}")

        while (true) {
            if (request == null)
                break

            else if (request?.state == Request.STATE.NEW) {
                LogManager.log(LogManager.LEVEL.INFO, "Recorder", "handleRequest", "${request}")
                // STARTED is stamped before onStart, so onStart's own time counts as work time.
                request!!.state = Request.STATE.STARTED
                try {
                    request!!.callback?.onStart()
                } catch (e: java.lang.Exception) {
                    LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "handleRequest", "${StringUtils.asString(e)}")
                    markRequestEnded(null, e)
                    // continue skips the delay, so the ENDED branch delivers onEnd on the very
                    // next pass.
                    continue
                }

                if (request!!.action == Request.ACTION.STOP_RECORDING)
                    stopRecording(request!!.obj as Boolean)

                else if (request!!.action == Request.ACTION.START_RECORDING)
                    startRecording(request!!.obj as Boolean)

                else if (request!!.action == Request.ACTION.RECORD_PICTURE) {
                    // A USER invoker makes the picture manual, which leads to recordSpeech after
                    // saving; a null obj makes takePicture use the current location.
                    takePicture(request!!.invoker == Request.INVOKER.USER, request!!.obj as Location?)
                }

                else if (request!!.action == Request.ACTION.RECORD_PICTURE_AND_VOICE_NOTE) {
                    // The location is always taken from LocationMonitor here, and the voice note
                    // follows only for a USER invoker.
                    takePicture(request!!.invoker == Request.INVOKER.USER, null)
                }

                else if (request!!.action == Request.ACTION.INTERRUPT) {
                    // INTERRUPT just occupies the queue head for one second; meanwhile every
                    // RECORD_PICTURE submission is rejected.
                    delay(1000)
                    markRequestEnded()
                }

                else {
                    LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "runRequestLoop", "Not implemented action ${request}!!.action")
                    markRequestEnded(null, java.lang.Exception("Not implemented action ${request?.action}"))
                    continue
                }
            }
            
            // Task requested started and the request object waits for an update
            else if (request?.state == Request.STATE.STARTED) {
                LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "handleRequest", "${request}")
            }
            
            // Task ended
            else if (request?.state == Request.STATE.ENDED) {
                LogManager.log(LogManager.LEVEL.INFO, "Recorder", "handleRequest", "${request}")
                try {
                    request!!.callback?.onEnd(request?.error)
                } catch (e: java.lang.Exception) {
                    LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "handleRequest", "${StringUtils.asString(e)}")
                }
                // The request is removed only after onEnd returns, so duplicates stay rejected
                // until the callback has run.
                requests.remove(request)
                request = null
            } else {
                // REJECTED is only set on requests that never enter the queue, so this branch just
                // drops the request.
                LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "handleRequest", "Not implemented state ${request!!.state}")
                requests.remove(request)
                request = null
            }

            delay(50)
        }
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "handleRequest", "Finished loop for ${requestAsString}")
    }

    // Called after a request was completed or interrupted.
    internal fun markRequestEnded(action: Request.ACTION? = null, exception: java.lang.Exception? = null) {
        LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "markRequestEnded", "Action=${action} Exception=${exception}")

        var ended = false
        if (request != null) {
            if (action != null && request!!.action != action)
                LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "markRequestEnded", "Current request (${request!!.action}) has not the expected action (${action})")
            else {
                request!!.error = exception
                request!!.state = Request.STATE.ENDED
                ended = true
                // Example: ms of 1000 at NEW, 1300 at STARTED and 2100 at ENDED log
                // Duration=300+800, the queue wait plus the work.
                val durationDelay = request!!.ms[Request.STATE.STARTED.ordinal] - request!!.ms[Request.STATE.NEW.ordinal]
                val durationWork = request!!.ms[Request.STATE.ENDED.ordinal] - request!!.ms[Request.STATE.STARTED.ordinal]
                LogManager.log(LogManager.LEVEL.INFO, "Recorder", "markRequestEnded", "Action=${action} Created=${request!!}.ms[Request.STATE.NEW.ordinal] Duration=${durationDelay}+${durationWork} Exception=${exception}")
            }
        }

        if (!ended)
            LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "markRequestEnded", "No request or current requestt has not the expected action (${action})")
        else
            LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "markRequestEnded", "Ended ${action}")
    }

    /**
     * When already recording, the request simply ends without error. Otherwise the start waits for
     * the camera if it is not bound yet.
     */
    private fun startRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "startRecording", "${allowResume} ${isRecording}")

        if (isRecording) {
            markRequestEnded(Request.ACTION.START_RECORDING, null)
            return
        }

        // Start sequence: hold the wakelock, watch storage, reuse or create the track, mark
        // recording, start auto-stop, remember the track uid and, outside timed mode, listen for
        // locations before ending the request.
        val notifyStartRecording = fun() {
            LogManager.log(LogManager.LEVEL.INFO, "Recorder", "startRecording", "")

            WakelockManager.request("Recorder", true)

            StorageMonitor.requestListen(this, true)

            // A new track is created unless resume is allowed and a track is still held from the
            // last stop.
            if (!allowResume || track == null)
                track = DataManager.createTrack(cameraModule!!, lensConfiguration!!)
            isRecording = true

            autoStopMonitor = AutoStopMonitor()
            autoStopMonitor!!.start()
            sleepRequestThread = 1000L

            // The uid is kept in preferences under "recorder_started" until a stop without resume
            // removes it.
            track?.let { sharedPreferences.edit().putLong("recorder_started", it.uid).commit() }

            if (!DEV_TIMED_RECORDING)
                LocationMonitor.requestListen(this, true, true)

            markRequestEnded(Request.ACTION.START_RECORDING, null)
        }

        RecordingRulesManager.logRules()
        val startRecordingAction = StartRecordingAction(allowResume)
        // Without a bound camera, the action is passed to setupCamera wrapped as the bind-finished
        // listener; otherwise it is invoked at once.
        if (cameraProvider == null)
            setupCamera(parent!!, StartRecordingListener(startRecordingAction))
        else
            startRecordingAction()
    }

    private fun stopRecording(allowResume: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "stopRecording", "${allowResume} ${isRecording}")
        // The wakelock is released unless the background-recording preference is on, even when not
        // recording.
        if (!sharedPreferences.getBoolean(MainActivity.context!!.getString(R.string.pref_recording_background_key), MainActivity.context!!.getString(R.string.pref_recording_background_default).toBoolean()))
            WakelockManager.request("Recorder", false)

        if (!isRecording) {
            markRequestEnded(Request.ACTION.STOP_RECORDING, null)
            return
        }

        StorageMonitor.requestListen(this, false)

        // Without resume the track is closed and persisted, and both it and the stored uid are
        // forgotten; with resume they are kept for the next start.
        if (!allowResume) {
            if (track != null) {
                track!!.state = Track.TrackState.CLOSED.value
                runBlocking { DataManager.update(track!!) }
            }
            track = null
            sharedPreferences.edit().remove("recorder_started").commit()
        }
        autoStopMonitor?.cont = false
        autoStopMonitor = null
        isRecording = false
        sleepRequestThread = 1000L

        // The camera is released only when no preview is on screen.
        if (cameraProvider != null)
            if (parent?.getRecorderPreviewView() == null)
                unbindCameraUseCases()

        // With autostart the location listener stays on, so onLocationChange can restart
        // recording.
        if (autostart) {
            AppService.instance?.updateNotification(MainActivity.context!!.getString(R.string.notification_title_idle), MainActivity.context!!.getString(R.string.notification_message_wait))
            LocationMonitor.requestListen(this, true, true)
        } else {
            LocationMonitor.requestListen(this, false, false)
            AppService.instance?.updateNotification(MainActivity.context!!.getString(R.string.notification_title_idle), "")
        }

        markRequestEnded(Request.ACTION.STOP_RECORDING, null)
    }

    // Get the camera provider and bind the camera use cases
    private fun setupCamera(lifeCycleOwner: LifecycleOwner, listener: OnBindUseCasesFinished?) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "setupCamera", "")

        val cameraProviderFuture = ProcessCameraProvider.getInstance(MainActivity.context!!)

        cameraProviderFuture.addListener(CameraSetupTask(cameraProviderFuture, listener, lifeCycleOwner),
            ContextCompat.getMainExecutor(MainActivity.context!!))
    }

    /**
     * Reads the camera module, resolution and capture mode from preferences, builds Preview and
     * ImageCapture, then rebinds everything to lifeCycleOwner. The listener learns of success or
     * failure.
     */
    internal fun bindCameraUseCases(cameraProvider: ProcessCameraProvider, lifeCycleOwner: LifecycleOwner, listener: OnBindUseCasesFinished?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "bindCameraUseCases", "")
        // Get screen metrics used to setup camera for full screen resolution
        val viewFinder = parent?.getRecorderPreviewView()
        val display = viewFinder?.display
        // This local shadows the object's rotation field, which is not updated here.
        val rotation = display?.rotation ?: Surface.ROTATION_0

        // A stored id of "-1", also the default, lets CameraUtility pick a default module; the
        // resolution id below works the same way.
        var cameraModuleId = sharedPreferences.getString(MainActivity.context!!.getString(R.string.pref_camera_module_key), "-1")!!.toInt()
        if (cameraModuleId < 0) {
            cameraModuleId = CameraUtility.setDefaultModule()
        }
        cameraModule = CameraUtility.modules[cameraModuleId]

        var cameraResolutionId = sharedPreferences.getString(MainActivity.context!!.getString(R.string.pref_camera_resolution_key), "-1")!!.toInt()
        if (cameraResolutionId < 0) {
            cameraResolutionId = CameraUtility.setDefaultResolution(cameraModuleId)
        }
        lensConfiguration = cameraModule!!.configurations[cameraResolutionId]

        captureMode = sharedPreferences.getString(MainActivity.context!!.getString(R.string.pref_camera_mode_key), MainActivity.context!!.getString(R.string.pref_camera_mode_default))!!.toInt()

        // Without a preview display the last known metrics stay. At the initial 0 x 0, aspectRatio
        // computes NaN, the comparison fails and 16:9 is chosen.
        if (display != null) {
            val metrics = DisplayMetrics().apply { display.getRealMetrics(this) }
            displayWidthPixels = metrics.widthPixels
            displayHeightPixels = metrics.heightPixels
        }

        // Set up the camera to full screen resolution
        val screenAspectRatio = aspectRatio(displayWidthPixels, displayHeightPixels)
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "bindCameraUseCases",
            "Preview on ${displayWidthPixels} x ${displayHeightPixels} Aspect ratio: ${screenAspectRatio}"
        )

        // Keep only the cameras of the selected camera module
        val cameraFilter = CameraIdFilter

        lensFacing = if (!cameraModule!!.isFacingFront) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).addCameraFilter(cameraFilter).build()
        val preview = Preview.Builder().setTargetAspectRatio(screenAspectRatio).setTargetRotation(rotation).build()

        // Capture resolution depends on the display rotation
        val targetResolution = if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
            Size(lensConfiguration!!.jpgSize.height, lensConfiguration!!.jpgSize.width)
        else
            Size(lensConfiguration!!.jpgSize.width, lensConfiguration!!.jpgSize.height)

        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "bindCameraUseCases", "Capture on ${targetResolution.width} x ${targetResolution.height}")
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(captureMode)
            .setTargetResolution(targetResolution)
            .setTargetRotation(rotation).build()

        // Apply declared configs to CameraX using the same lifecycle owner
        cameraProvider.unbindAll()
        try {
            // Detaching the old preview's surface first keeps it from drawing into the view during
            // the rebind.
            this@Recorder.preview?.let {
                it.setSurfaceProvider(null)
                LogManager.log(LogManager.LEVEL.INFO, "Recorder", "bindCameraUseCases", "Preview switched off")
            }

            // A variable number of use-cases can be passed here
            if (viewFinder != null) {
                // The preview's surface provider is attached after binding; without a viewfinder
                // only ImageCapture is bound.
                cameraProvider.bindToLifecycle(lifeCycleOwner, cameraSelector, preview, imageCapture)
                preview.setSurfaceProvider(viewFinder.surfaceProvider)
                LogManager.log(LogManager.LEVEL.INFO, "Recorder", "bindCameraUseCases", "Preview switched on")
            } else
                cameraProvider.bindToLifecycle(lifeCycleOwner, cameraSelector, imageCapture)

            // Stored only after binding succeeded, so a failed bind leaves cameraProvider as it
            // was.
            this@Recorder.cameraProvider = cameraProvider
            this@Recorder.preview = preview

            if (listener != null) listener.onBindUseCasesFinished(null)

            LogManager.log(LogManager.LEVEL.INFO, "Recorder", "bindCameraUseCases", "Camera binded to usecases")
        } catch (exc: Exception) {
            LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "bindCameraUseCases", "${StringUtils.asString(exc)}")
            if (listener != null) listener.onBindUseCasesFinished(exc)
        }
    }

    private fun unbindCameraUseCases() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "unbindCameraUseCases", "")
        if (cameraProvider == null) return
        // Unbinding is posted to the UI thread, so right after this call cameraProvider may still
        // read non-null.
        MainActivity.activity!!.runOnUiThread {
            cameraProvider?.unbindAll()
            cameraProvider = null
        }
    }

    /**
     *  [androidx.camera.core.ImageAnalysisConfig] requires enum value of
     *  [androidx.camera.core.AspectRatio]. Currently it has values of 4:3 & 16:9.
     *
     *  Detecting the most suitable ratio for dimensions provided in @params by counting absolute
     *  of preview ratio to one of the provided values.
     *
     *  @param width - preview width
     *  @param height - preview height
     *  @return suitable aspect ratio
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Example: 1080 x 2340 gives 2.167, which is 0.833 from 4:3 and 0.389 from 16:9, so 16:9
        // is chosen; 1536 x 2048 gives exactly 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    override fun onStorageChange(available: Int, isTooLow: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "MainActivity", "onStorageChange", "available=${available} isTooLow=${isTooLow}")
        isStorageOk = !isTooLow
    }

    /**
     * Recorder.isThermallyOk names the field, since the parameter has the same name.
     */
    override fun onThermalStatusChange(isThermallyOk: Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "onThermalStatusChange", "${Recorder.isThermallyOk} > ${isThermallyOk}")
        val hasChanged = (Recorder.isThermallyOk != isThermallyOk)
        Recorder.isThermallyOk = isThermallyOk
        if (hasChanged)
            applyThermalRestrictions()
    }

    override fun onLocationStatusChange(active: Boolean) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onLocationStatusChange", "$active")
    }

    /**
     * A location failure stops listening and asks the parent for a stop without resume.
     */
    override fun onLocationError() {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onLocationError", "")

        LocationMonitor.requestListen(this, false, false)
        parent?.requestStopRecording(false)
    }

    override fun onLocationChange(location: Location) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onLocationChange", "$isRecording")

        // Rules decide every location, for pictures and for autostart alike.
        wasLocationAllowedByRules = RecordingRulesManager.isRecordingAllowed(location)
        if (!wasLocationAllowedByRules) {
            LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "onLocationChange", "Recording not allowed by rules")
            return
        }

        // While recording, each allowed location asks for a picture tagged with it; while idle
        // with autostart, it asks for a start with resume.
        if (isRecording)
            parent?.requestTakePicture(location)
        else if (autostart)
            parent?.requestStartRecording(true)
    }

    /**
     * Checks storage, thermal state, track size and track existence in that order, ending the
     * request with an error at the first failure. It then creates the recording and starts an
     * asynchronous capture whose callbacks end the request.
     */
    private fun takePicture(isManual: Boolean, location: Location?) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "takePicture", "Manual=$isManual")

        // Verify Storage
        if (!isStorageOk) {
            markRequestEnded(null, java.lang.Exception("Not enough free storage available"))
            return
        }

        // Verify Thermal
        if (!isThermallyOk) {
            markRequestEnded(null, java.lang.Exception("Device is too hot"))
            return
        }

        // Start a new track when the size limit is reached
        if (size > sizeMax) {
            LogManager.log(LogManager.LEVEL.INFO, "Recorder", "takePicture", "Max size ($sizeMax) reached. Starting a new track")
            if (track != null) {
                track!!.state = Track.TrackState.CLOSED.value
                runBlocking { DataManager.update(track!!) }
            }
            this@Recorder.track = DataManager.createTrack(this.cameraModule!!, this.lensConfiguration!!)
            size = 0
        }

        // Current track
        val idTrack = this.track?.uid?: 0
        if (idTrack == 0L) {
            markRequestEnded(null, java.lang.Exception("Could not create a track"))
            return
        }

        // Create a new recording
        val recording = DataManager.createRecording(idTrack)
        recording.isManual = isManual
        recording.location = location
        recording.orientation = OrientationMonitor.getOrientation()

        // Local helper that prefers a non-null fallback location over the recording's existing one
        // before writing metadata.
        fun addLocation(location: Location?) {
            if (location != null)
                recording.location = location

            addMetadata(recording)
        }

        if (location == null)
            addLocation(LocationMonitor.getCurrentLocation())
        else
            addMetadata(recording)

        request?.trace = "1"

        if (imageCapture == null) {
            LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "takePicture", "ImageCapture is unexpectedly null")
            markRequestEnded(null, java.lang.Exception("ImageCapture is unexpectedly null"))
            return
        }

        // The capture writes straight to recording.file, and its callbacks run on cameraExecutor
        // rather than the calling coroutine.
        imageCapture?.let { imageCapture ->
            request?.trace = "2"

            val optionsBuilder = ImageCapture.OutputFileOptions.Builder(recording.file)
            val metadata = ImageCapture.Metadata().apply {
                // Mirror image when using the front camera
                isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT
            }
            val options = optionsBuilder.setMetadata(metadata).build()

            // Rotation is refreshed from OrientationMonitor for every picture, independent of the
            // rotation used at bind time.
            imageCapture.targetRotation = OrientationMonitor.surfaceRotation

            request?.callback?.onUpdate(Request.EVENT.PICTURE_START)

            request?.trace = "3"

            // Time consuming operation => Separate thread
            // Set up image capture listener, which is triggered after photo has been taken
            imageCapture.takePicture(
                options, //outputFileOptions: OutputFileOptions
                cameraExecutor, // executor: Executor
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        LogManager.log(LogManager.LEVEL.ERROR, "Recorder", "takePicture onError", "${StringUtils.asString(exc)}")
                        markRequestEnded(null, exc)
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "takePicture onImageSaved", "Saved ${recording.file.absolutePath} (${recording.file.length()} B)")
                        // The saved file's length feeds the size check of the next takePicture.
                        size += recording.file.length()
                        // Auto-stop and the resume after a return count from the last saved picture.
                        val msPicture = System.currentTimeMillis()
                        autoStopMonitor?.msLastPicture = msPicture
                        // Kept in preferences as a string, so the time survives a restart of the
                        // app.
                        sharedPreferences.edit().putString("recorder_lastpicture", msPicture.toString()).commit()
                        // Metadata is written again after the file exists, updating the database
                        // row for the saved picture.
                        addMetadata(recording)

                        request?.callback?.onUpdate(Request.EVENT.PICTURE_END)

                        // Record voice note/annotation
                        if (isManual)
                            recordSpeech(recording)
                        else
                            markRequestEnded(Request.ACTION.RECORD_PICTURE, null)
                    }
                })
        }

        request?.trace = "4"
    }

    /**
     * If a STOP_RECORDING is waiting in the queue, the voice note is skipped and wrapup gets empty
     * text with confidence 100. Otherwise the callback receives RECORD_VOICE with the recording
     * and a lambda, and the request stays STARTED until that lambda runs or the request expires.
     */
    internal fun recordSpeech(recording: Recording) {
        LogManager.log(LogManager.LEVEL.INFO, "Recorder", "recordSpeech", "")

        // Saves the spoken text as the picture's comment and ends the request
        val wrapup = SpeechCallback(SpeechWrapup(recording))

        // Query if stop recording is likely to be processed next
        var proceedWithRecord = true
        for (it in requests) {
            if (it.action == Request.ACTION.STOP_RECORDING) {
                proceedWithRecord = false
            }
        }
        if (proceedWithRecord)
            request!!.callback?.onUpdate(Request.EVENT.RECORD_VOICE, recording, { text: String, confidence: Double -> wrapup(text, confidence) })
        else {
            LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "recordSpeech", "Aborted on user request")
            wrapup.invoke("", 100.0)
        }
    }


    // Get location, time, and orientation information
    internal fun addMetadata(recording: Recording) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "addMetadata", "")

        // Location
        if (recording.location != null) {
            recording.picture.lat = recording.location!!.latitude
            recording.picture.lon = recording.location!!.longitude

            recording.picture.deviation = recording.location!!.accuracy
            recording.picture.speed = recording.location!!.speed
            recording.picture.elevation = recording.location!!.altitude.toInt()
            recording.picture.course = recording.location!!.bearing.toInt()
        }

        // Orientation
        if (recording.orientation != null) {
            // Yaw defaults to 0 and stays there unless both location and orientation are present.
            recording.picture.yaw = 0
            recording.picture.pitch = recording.orientation!!.pitch
            recording.picture.roll = recording.orientation!!.roll
            
            // Mirror correction for the front camera
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                recording.picture.yaw = 0
                // The front camera's mirrored view flips the sign of pitch and turns roll by 180
                // degrees, normalized through fixAngleDegree.
                recording.picture.pitch = -recording.picture.pitch
                recording.picture.roll = MathUtility.fixAngleDegree((180 + recording.picture.roll).toDouble()).toInt()
            }
        }

        // Yaw from the course and the orientation correction
        if (recording.location != null && recording.orientation != null) {
            // Yaw is the course plus orientationCorrection, normalized by fixAngleDegree; a
            // negative result is shifted by 360, so -30 becomes 330.
            recording.picture.yaw = MathUtility.fixAngleDegree((recording.picture.course!! + orientationCorrection).toDouble()).toInt()
            if (recording.picture.yaw!! < 0)
                recording.picture.yaw = recording.picture.yaw!! + 360
        }

        // Update the recording in database
        runBlocking { DataManager.updateRecording(recording) }
    }
}
