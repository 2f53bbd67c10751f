/*
 * Uploads finished recording tracks to a server as tar archives, working as a Communicator
 * subscriber and a NetworkMonitor listener. Communicator calls doCommunicatorWork with a token.
 * That method picks the next track by state and advances it: prepare writes the track XML, the
 * recordings XML and one JSON per picture and computes the exact tar size; requestUploadUrl asks
 * the server for a PUT target; uploadTar streams the archive in a background coroutine; clean then
 * deletes the track. Work ends through finishedProcessingTrack, which releases Communicator and
 * clears isBusy, the flag that requestDelete polls. Listeners get throttled progress updates and a
 * single notice once the queue empties after a success.
 */
package com.lansalor.client

import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.db.Picture
import com.lansalor.client.model.db.Track
import com.lansalor.client.model.ext.MetadataRecording
import com.lansalor.client.monitors.NetworkMonitor
import com.lansalor.client.utils.LogManager
import com.google.gson.GsonBuilder
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.kamranzafar.jtar.TarEntry
import org.kamranzafar.jtar.TarOutputStream

/**
 * A singleton whose init block runs on first access. It reads MainActivity.context with a non-null
 * assertion, so that context must be set before anything touches Uploader. Init also registers the
 * object with NetworkMonitor and Communicator.
 */
object Uploader: Communicator.CommunicatorSubscriber, NetworkMonitor.NetworkListener {

    /**
     * onTrackUpload receives progress and state changes, throttled by informListener unless
     * forced. onAllTracksUploaded fires from finishedProcessingTrack once no CLOSED, PREPARED or
     * UPLOADING track remains after at least one success.
     */
    interface TrackUploadListener {
        fun onTrackUpload(track: Track)
        fun onAllTracksUploaded()
    }

    var VERSION = "0.1"
        private set
    /**
     * BRAND, MODEL and SERIALNO are HTML-escaped once at init and placed verbatim into the query
     * string built in requestUploadUrl.
     */
    val BRAND = TextUtils.htmlEncode(Build.BRAND)
    val MODEL = TextUtils.htmlEncode(Build.MODEL)
    val SERIALNO = TextUtils.htmlEncode(DataManager.instanceId)

    /**
     * Every generated XML and JSON file is encoded with this charset. String.toByteArray replaces
     * characters it cannot map, which is why picture comments go into the JSON as Base64.
     */
    val CS = Charset.forName("ascii")
    val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Set to UTC in init, which makes the literal 'Z' suffix correct. The local format gets the
     * device time zone instead.
     */
    val TIMESTAMP_UTC_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
    val TIMESTAMP_LOCAL_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    var HTTP_TIMEOUT = 20000
        private set
    /**
     * Failed upload attempts per track. Only the coroutine exception handler in requestUploadUrl
     * increments it. doCommunicatorWork removes the entry once the count reaches MAX_ERRORS.
     */
    val errors: MutableMap<Track, Int> = hashMapOf()
    var MAX_ERRORS = 10
        private set

    private var isBusy = false
    /**
     * Track id mapped to request time in milliseconds. requestDelete fills it, and
     * shouldAbortWorking empties the whole map on every check, whichever track each entry names.
     */
    private var deleteRequests: MutableMap<Long, Long> = hashMapOf()
    private var listeners = arrayListOf<TrackUploadListener>()
    /**
     * informListener delivers unforced updates at most once per this many milliseconds, measured
     * from listenerInformedPrev.
     */
    private var LISTENER_INFORM_DELTA: Long = 1000
    private var listenerInformedPrev:Long = 0
    /**
     * Loaded from preferences in init and changed only by onSharedPreferenceChangeListener.
     * NetworkMonitor and Communicator read it through getNetworkAllowCellular.
     */
    private  var allowCellular:Boolean
    /**
     * Set on any successful finish or upload. It gates onAllTracksUploaded so the notice is only
     * sent after real work, and is cleared when that notice goes out.
     */
    private  var hasUploadedTrack = false
    /**
     * Every character outside this class is removed from picture comments before they are inserted
     * into the waypoint XML template.
     */
    val regexXMLSafe = Regex("[^A-za-zz0-9 ]")

    init {
        LogManager.log(LogManager.LEVEL.INFO, "Uploader", "init", "")
        // The formats are configured here, so every timestamp written by prepare uses UTC for
        // ##TIME## and the device zone for ##TIMELOCAL##.
        TIMESTAMP_UTC_FORMAT.timeZone = TimeZone.getTimeZone("UTC")
        val tz = Calendar.getInstance()
        TIMESTAMP_LOCAL_FORMAT.timeZone = tz.timeZone
        val preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        allowCellular = preferences.getBoolean(MainActivity.context!!.getString(R.string.pref_upload_cellular_key), MainActivity.context!!.getString(R.string.pref_upload_cellular_default).toBoolean())
        // After registration, NetworkMonitor and Communicator can call back into the listener and
        // subscriber methods below.
        NetworkMonitor.requestListen(this, true)
        Communicator.subscribe(this)
    }

    /**
     * getNextTrack may return an UPLOADED track that only needs cleaning. That case returns false
     * here, because only CLOSED, PREPARED or UPLOADING tracks still need a transfer.
     */
    fun hasTrackToUpload():Boolean{
        val track = getNextTrack()
        if (track != null && (track.state == Track.TrackState.CLOSED.value || track.state == Track.TrackState.PREPARED.value || track.state == Track.TrackState.UPLOADING.value) ) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reacts only to the cellular-upload key and ignores all other keys. After storing the new
     * value it tells NetworkMonitor and Communicator, so they re-evaluate which networks may carry
     * the upload.
     */
    fun onSharedPreferenceChangeListener(sharedPreferences: SharedPreferences?, key: String?) {
        if (MainActivity.context!!.getString(R.string.pref_upload_cellular_key).equals(key)) {
            allowCellular = sharedPreferences?.getBoolean(key, MainActivity.context!!.getString(R.string.pref_upload_cellular_default).toBoolean())!!
            LogManager.log(LogManager.LEVEL.INFO, "Uploader", "onSharedPreferenceChangeListener", "${key}=${allowCellular}")
            NetworkMonitor.informConfigurationChange(this)
            Communicator.informSubscriberConfigurationChange(this)
        }
    }
    /**
     * Synchronized, so concurrent add and remove calls don't interleave. Adding a listener twice
     * or removing an absent one leaves the list unchanged.
     */
    @Synchronized
    fun requestListen(listener: Uploader.TrackUploadListener, add:Boolean) {
        LogManager.log(LogManager.LEVEL.TRACE, "Uploader", "requestListen",
                "${if(add) "Add" else "Remove"} ${listener::class.java.simpleName} ")
        val before = listeners.size
        if (add) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        } else {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
        // Builds a comma-separated list of listener class names. It is used only for the debug log
        // line.
        var s = ""
        listeners.forEachIndexed { i, l ->
            if (i > 0) {
                s = s.plus(", ")
            }
            s = s.plus("${l::class.java.simpleName}")
        }
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestListen", "(${s}) ${if(add) "Added" else "Removed"} ${listener::class.java.simpleName}")
    }

    /**
     * Shows a toast only when the connection drops while a track still waits for transfer. The
     * text names internet or wifi depending on whether cellular upload is allowed.
     * MainActivity.activity must be non-null.
     */
    override fun onNetworkChange(isConnected:Boolean) {
        LogManager.log(LogManager.LEVEL.INFO, "Uploader", "onNetworkChange", isConnected.toString())
        if (!isConnected && hasTrackToUpload()) {
            val resid = if (getNetworkAllowCellular()) R.string.general_internet else R.string.general_wifi
            val toast = Toast.makeText(MainActivity.activity!!, MainActivity.activity!!.getString(R.string.uploader_noconnection_message, MainActivity.activity!!.getString(resid)), Toast.LENGTH_LONG)
            toast.show()
        }
    }

    override fun getNetworkAllowCellular(): Boolean = allowCellular

    override val communicatorWorkPrio = 10

    /**
     * Unlike hasTrackToUpload, this is true for an UPLOADED track as well, so Communicator still
     * schedules work to clean it up.
     */
    override fun hasCommunicatorWork(): Boolean {
        LogManager.log(LogManager.LEVEL.TRACE, "Uploader", "hasCommunicatorWork", "")
        val track = getNextTrack()
        return track != null
    }

    override val communicatorWorkAllowCellular get() = getNetworkAllowCellular()

    /**
     * Every branch must end in finishedProcessingTrack, directly or through prepare, requestUploadUrl,
     * uploadTar or clean. That call releases the Communicator and clears isBusy.
     */
    override fun doCommunicatorWork(accessToken: String) {

        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "doCommunicatorWork", "")
        // Set before any other step so that a requestDelete arriving now waits for this work to
        // acknowledge it or end.
        isBusy = true
        var track = getNextTrack()
        if (track == null) {
            finishedProcessingTrack(true)
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        // The flag passed is true when the background-recording preference is off.
        val requestWakelock = !preferences.getBoolean(MainActivity.context!!.getString(R.string.pref_recording_background_key), MainActivity.context!!.getString(R.string.pref_recording_background_default).toBoolean())
        WakelockManager.request("Uploader", requestWakelock)

        // A pending delete request for this track, or a Communicator abort reason, stops the work
        // before any state is dispatched.
        if (shouldAbortWorking(track.uid)) { finishedProcessingTrack(false); return }

        // errors is keyed by the Track object. Counts are added only by the upload coroutine's
        // exception handler in requestUploadUrl.
        if (errors.containsKey(track)) {
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "doCommunicatorWork", "Track has ${errors.get(track)} attempts")
            // Elvis binds tighter than >=, so a missing entry compares as 0. With MAX_ERRORS 10,
            // the tenth failed upload makes the next run clean the track instead of retrying.
            if (errors.get(track)?:0 >= MAX_ERRORS) {
                LogManager.log(LogManager.LEVEL.ERROR, "Uploader", "doCommunicatorWork", "Track attempted ${MAX_ERRORS}+ times. Cleaning up track")
                errors.remove(track)
                clean(track)
                finishedProcessingTrack(false)
                return
            }
        }
        // UPLOADING and PREPARED take the same path. uploadTar resets the progress and sends every
        // file again, so an interrupted upload restarts from the beginning with a new URL.
        if (track.state == Track.TrackState.UPLOADING.value) {
            requestUploadUrl(track, accessToken)
        } else if (track.state == Track.TrackState.PREPARED.value) {
            requestUploadUrl(track, accessToken)
        } else if (track.state == Track.TrackState.CLOSED.value) {
            // prepare continues into requestUploadUrl itself once the files are written and the
            // tar size is stored.
            prepare(track)
        } else if (track.state == Track.TrackState.UPLOADED.value) {
            // An UPLOADED track only needs its pictures and its row deleted.
            clean(track)
        } else {
            LogManager.log(LogManager.LEVEL.WARNING, "Uploader", "doCommunicatorWork", "No implementation for state ${track.state}")
            finishedProcessingTrack(false)
            return
        }
    }

    /**
     * Returns true at once when no work is running. Otherwise it records the request and polls
     * every 200 ms, for up to timeout ms, until shouldAbortWorking consumes it; a timeout of 2000
     * gives about ten polls. If time runs out, or the work ends with the request still pending, it
     * withdraws the request and returns false. It blocks the calling thread.
     */
    fun requestDelete(idTrack: Long, timeout:Int) :Boolean {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestDelete", "Track #${idTrack}")
        if (!isBusy) {
            return true
        }
        deleteRequests.put(idTrack, System.currentTimeMillis())
        val t = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < t && isBusy) {
            if (!deleteRequests.containsKey(idTrack)) {
                LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestDelete", "Confirmed Track #${idTrack}")
                return true
            }
            Thread.sleep(200)
        }
        if (!deleteRequests.containsKey(idTrack) ) {
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestDelete", "Confirmed Track #${idTrack}")
            return true
        }
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestDelete", "Timeout for Track #${idTrack}")
        deleteRequests.remove(idTrack)
        return false
    }
    /**
     * Clearing the map also drops requests for other track ids. Their requestDelete waits then see
     * the id gone and return true. On abort it calls finishedProcessingTrack(true) itself before
     * returning true.
     */
    private fun shouldAbortWorking(idTrack: Long): Boolean{
        LogManager.log(LogManager.LEVEL.TRACE, "Uploader", "shouldAbortWorking", "Track #${idTrack}")
        val result = deleteRequests.containsKey(idTrack)
        deleteRequests.clear()
        if (result) {
            LogManager.log(LogManager.LEVEL.WARNING, "Uploader", "shouldAbortWorking", "Abort processing Track #${idTrack} on user request")
            finishedProcessingTrack(true)
            return true
        }
        // An empty string from Communicator means continue. Any other text is logged as the reason
        // to stop.
        val reasonAbort = Communicator.shouldAbortWorking()
        if (reasonAbort.isNotEmpty()) {
            LogManager.log(LogManager.LEVEL.WARNING, "Uploader", "shouldAbortWorking", "Abort processing Track #${idTrack} because ${reasonAbort}")
            finishedProcessingTrack(true)
            return true
        }
        return false
    }

    /**
     * Communicator is released first, listeners are told next, and isBusy is cleared last, so a
     * waiting requestDelete keeps waiting until this has run. Example: success true and no CLOSED,
     * PREPARED or UPLOADING track left, so onAllTracksUploaded fires once and the flag resets.
     */
    internal fun finishedProcessingTrack(success: Boolean) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "finishedProcessingTrack", success.toString())
        Communicator.finishedSubscriberWorking(success)
        if (success) {
            hasUploadedTrack = true
        }
        if (!hasTrackToUpload() && hasUploadedTrack) {
            hasUploadedTrack = false
            for (l in listeners) {
                l.onAllTracksUploaded()
            }
        }
        isBusy = false
    }

    /**
     * Blocks the calling thread on database access through runBlocking. It writes the upload
     * assets and moves the track from CLOSED to PREPARED.
     */
    private fun prepare(track: Track) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "prepare", "Track #${track.uid}")
        // Track info is loaded before amountPictures is read below.
        runBlocking {
            prepareTrack(track)
        }
        // A track without pictures is deleted and reported as a success, without any upload.
        if (track.amountPictures == 0) {
            runBlocking {
                prepareDeleteTrack(track)
            }
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "prepare", "Deleted empty track #${track.uid}")
            finishedProcessingTrack(true)
            return
        }

        // Passes true here and after a finished upload. uploadTar passes false and then reads the
        // files written by this method.
        val assets = DataManager.initUploadAssets(track.uid, true)
        // Templates carry ##NAME## tokens that are filled by plain string replacement. A token
        // missing from a template is silently left out.
        val trackHeader = readRawASCIITextFile(R.raw.track_header)
        val trackFooter = readRawASCIITextFile(R.raw.track_footer)
        val trackTrkptTemplate = readRawASCIITextFile(R.raw.track_trackpoint)

        val recordingsHeader = readRawASCIITextFile(R.raw.recordings_header)
        val recordingsFooter = readRawASCIITextFile(R.raw.recordings_footer)
        val recordingWptTemplate = readRawASCIITextFile(R.raw.recordings_waypoint)
        val osTrack = FileOutputStream(assets.trackFile)
        var osRecording = FileOutputStream(assets.recordingsFile)

        var s = trackHeader.replace("##TIME##", Uploader.TIMESTAMP_UTC_FORMAT.format(track.created))
        s = s.replace("##TIMELOCAL##", Uploader.TIMESTAMP_LOCAL_FORMAT.format(track.created))
        s = s.replace("##NAME##", track.created.toString())
        osTrack.write(s.toByteArray(Uploader.CS))

        s = recordingsHeader.replace("##TIME##", Uploader.TIMESTAMP_UTC_FORMAT.format(track.created))
        osRecording.write(s.toByteArray(Charset.forName("ascii")))

        // Adds up getTarLength for each entry uploadTar will write: per non-empty picture its JSON
        // and image, then the two XML files.
        var tarSize:Long = 0

        val ids = arrayListOf<Long>()
        runBlocking {
            ids.addAll(DataManager.getPictureIds(track.uid))
        }

        for (idPicture in ids) {
            // On abort the track state is still CLOSED, so the next run starts prepare again from
            // the beginning.
            if (shouldAbortWorking(track.uid)) { return }
            // A placeholder, overwritten by the database read just below.
            var picture = Picture(0, 0, 0, "")
            runBlocking {
                picture = DataManager.getPicture(idPicture)
            }
            // Zero-size pictures are left out of both XML files, the JSON files and the tar size.
            // uploadTar skips them too.
            if (picture.size == 0L) {
                continue
            }

            val timestampUTC = Uploader.TIMESTAMP_UTC_FORMAT.format(picture.created)
            val timestampLocal = Uploader.TIMESTAMP_LOCAL_FORMAT.format(picture.created)

            // track_trackpoint.xml
            s = trackTrkptTemplate.replace("##TIME##", timestampUTC)
            s = s.replace("##TIMELOCAL##", timestampLocal)
            s = s.replace("##LAT##", picture.lat.toString())
            s = s.replace("##LON##", picture.lon.toString())
            s = s.replace("##ELEVATION##", picture.elevation.toString())
            s = s.replace("##TIMEMILLIS##", picture.created.toString())
            s = s.replace("##DEVIATION##", picture.deviation.toString())
            s = s.replace("##SPEED##", picture.speed.toString())
            s = s.replace("##COURSE##", picture.course.toString())
            osTrack.write(s.toByteArray(Uploader.CS))

            // recordings_waypoint.xml
            s = recordingWptTemplate.replace("##TIME##", timestampUTC)
            s = s.replace("##TIMELOCAL##", timestampLocal)
            s = s.replace("##LAT##", picture.lat.toString())
            s = s.replace("##LON##", picture.lon.toString())
            // Only the waypoint description passes through regexXMLSafe. The JSON carries the full
            // comment, Base64-encoded below.
            s = s.replace("##DESC##", regexXMLSafe.replace(picture.comments, ""))
            s = s.replace("##ELEVATION##", picture.elevation.toString())
            s = s.replace("##NAME##", picture.created.toString())
            s = s.replace("##TIMEMILLIS##", picture.created.toString())
            s = s.replace("##DEVIATION##", picture.deviation.toString())
            s = s.replace("##SPEED##", picture.speed.toString())
            s = s.replace("##COURSE##", picture.course.toString())

            s = s.replace("##YAW##", picture.yaw.toString())
            s = s.replace("##PITCH##", picture.pitch.toString())
            s = s.replace("##ROLL##", picture.roll.toString())

            // Field of view comes from the track, so every waypoint of one track gets the same
            // values.
            s = s.replace("##HFOV##", track.hfov.toString())
            s = s.replace("##VFOV##", track.vfov.toString())
            osRecording.write(s.toByteArray(Uploader.CS))

            // The comment is Base64-encoded from UTF-8, so its bytes survive the ASCII encoding
            // applied when the file is written.
            val metadata = MetadataRecording(
                    63,
                    picture.created,
                    calibration = null,
                    track.lens,
                    picture.lat,
                    picture.lon,
                    picture.elevation,
                    picture.created,
                    timestampUTC,
                    timestampLocal,
                    picture.deviation,
                    picture.yaw,
                    picture.pitch,
                    picture.roll,
                    picture.course,
                    track.hfov,
                    track.vfov,
                    picture.speed,
                    picture.created.toString(),
                    Base64.encodeToString(picture.comments.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT),
                    false)
            // Pretty-printed, because the shared gson instance is built with setPrettyPrinting.
            s = Uploader.gson.toJson(metadata)
            // uploadTar rebuilds this exact path from picture.created, so the two naming rules must
            // stay the same. Pictures sharing a created value write to one file.
            val desc = File(assets.recordingsFolder.absolutePath + "/" + picture.created + ".json")
            desc.writeBytes(s.toByteArray(Uploader.CS))

            // The length is read after writing, so the tar size matches the file that uploadTar
            // will stream.
            tarSize += getTarLength(desc.length())
            // Counted from the stored size. uploadTar skips the same zero-size pictures, so both
            // sides agree.
            tarSize += getTarLength(picture.size)
        }

        // Each stream is closed before its length is read, so the footer is included in the
        // counted size.
        osTrack.write(trackFooter.toByteArray(Uploader.CS))
        osTrack.close()
        tarSize += getTarLength(assets.trackFile.length())

        osRecording.write(recordingsFooter.toByteArray(Uploader.CS))
        osRecording.close()
        tarSize += getTarLength(assets.recordingsFile.length())

        // The total must equal the bytes the tar stream writes in uploadTar, because that value
        // becomes the fixed streaming length of the PUT.
        tarSize += 1024 // Two extra 512 blocks to end transfer

        // tarSize is stored with the PREPARED state, so a later run can go straight to
        // requestUploadUrl and reuse it.
        track.state = Track.TrackState.PREPARED.value
        track.tarSize = tarSize

        runBlocking {
            DataManager.update(track)
        }
        LogManager.log(LogManager.LEVEL.INFO, "Uploader", "prepare", "Track #${track.uid} prepared. ${track.tarSize}")
        informListener(track, true)
        // The token is read from AuthManager at this point.
        requestUploadUrl(track, AuthManager.accessToken!!)
    }

    private fun requestUploadUrl(track: Track, accessToken: String) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestUploadUrl", "Track #${track.uid}")
        // UPLOADING is saved before the network call, so after an interruption getNextTrack picks
        // this track first.
        if (track.state != Track.TrackState.UPLOADING.value) {
            track.state = Track.TrackState.UPLOADING.value
            runBlocking {
                DataManager.update(track)
            }
        }
        val urlConnection: HttpURLConnection
        val urlStr = Communicator.host + "/api/tracks/next?version=${VERSION}&brand=${BRAND}&model=${MODEL}&serialno=${SERIALNO}"
        val url = URL(urlStr)
        urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.setRequestProperty("Authorization", "Bearer ${AuthManager.accessToken!!}")
        urlConnection.requestMethod = "GET"
        urlConnection.readTimeout = Uploader.HTTP_TIMEOUT
        urlConnection.connectTimeout = Uploader.HTTP_TIMEOUT
        // Reading responseCode performs the request and blocks. Connect and read each time out
        // after HTTP_TIMEOUT ms, 20000 by default.
        var status = urlConnection.responseCode
        // The response is JSON with "url", "id" and "headers". uploadTar uses the url and headers
        // for the PUT.
        if (status in 200..299) {
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestUploadUrl", "Http status ${status} response")
            val ins = urlConnection.inputStream
            val baos = ByteArrayOutputStream()
            // Reads the whole body in 1024-byte chunks until read returns -1.
            var buffer = ByteArray(1024)
            var len = ins.read(buffer)
            while (len != -1) {
                baos.write(buffer, 0, len)
                len = ins.read(buffer)
            }
            var s = String(baos.toByteArray())
            urlConnection.disconnect()
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "requestUploadUrl", s)
            val jsonUploadMetadata = JSONObject(s)

            // JSONObject.get and getJSONObject throw JSONException when a key is missing, so a
            // malformed reply fails here before any upload is launched.
            val jobj = JSONObject(s)
            jobj.get("url")
            val idUpload = jobj.get("id")
            val jtokens = jobj.getJSONObject("headers")
            for (t in jtokens.keys()) {
                jtokens.get(t)
            }
            LogManager.log(LogManager.LEVEL.INFO, "Uploader", "requestUploadUrl", "Track #${track.uid} $idUpload")

            // A failed upload counts as an attempt for this track and releases the communicator
            val handler = CoroutineExceptionHandler { _, exception ->
                LogManager.log(LogManager.LEVEL.ERROR, "Uploader", "uploadTar", "Track #${track.uid}: ${exception}")
                // Any exception thrown in uploadTar ends here. It counts toward MAX_ERRORS and
                // releases the communicator.
                errors[track] = (errors[track] ?: 0) + 1
                finishedProcessingTrack(false)
            }
            // The upload runs on GlobalScope, so doCommunicatorWork returns before it finishes.
            // isBusy stays true until uploadTar or the handler calls finishedProcessingTrack.
            GlobalScope.launch(handler) { uploadTar(track, jsonUploadMetadata) }
        } else {
            // A refused URL request is not counted in errors. Only failures inside uploadTar count
            // toward MAX_ERRORS.
            LogManager.log(LogManager.LEVEL.WARNING, "Uploader", "requestUploadUrl", "Http status ${status} response")
            finishedProcessingTrack(false)
        }
    }

    /**
     * Runs on a GlobalScope coroutine. Files are ordered as track XML, recordings XML, then an
     * image and its JSON per picture. Their sizes must add up to track.tarSize as computed in
     * prepare, or the fixed-length stream fails.
     */
    internal suspend fun uploadTar(track: Track, jsonUploadMetadata: JSONObject) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "uploadTar", "Track #${track.uid}")
        val ids = DataManager.getPictureIds(track.uid)

        val assets = DataManager.initUploadAssets(track.uid, false)

        val files = java.util.ArrayList<File>()
        files.add(assets.trackFile)
        files.add(assets.recordingsFile)
        var firstPicture:Picture? = null
        var lastPicture:Picture? = null
        // Zero-size pictures are skipped before the abort check, the same way prepare skips them.
        for (i in 0..ids.size-1) {
            val idPicture = ids[i]
            val picture = DataManager.getPicture(idPicture)
            if (picture.size == 0L) {
                continue
            }
            if (shouldAbortWorking(track.uid)) { return }
            val img = DataManager.getFile(picture)
            // The image and its JSON are added as a pair, and only when DataManager returns a
            // file.
            if (img != null) {
                files.add(img)
                val desc = File(assets.recordingsFolder.absolutePath + "/" + picture.created + ".json")
                files.add(desc)
                // The first and last picture are kept only for the summary log line below.
                if (firstPicture == null) {
                    firstPicture = picture
                }
                lastPicture = picture
            }
        }
        if (firstPicture != null && lastPicture != null) {
            LogManager.log(LogManager.LEVEL.INFO, "Uploader", "uploadTar", "Track #${track.uid}: From ${firstPicture.created} at ${firstPicture.lat} x ${firstPicture.lon} till ${lastPicture.created} at ${lastPicture.lat} x ${lastPicture.lon} ")
        }

        val urlConnection: HttpURLConnection
        val urlStr = jsonUploadMetadata.getString("url")
        val url = URL(urlStr)
        urlConnection = url.openConnection() as HttpURLConnection
        val jtokens = jsonUploadMetadata.getJSONObject("headers")
        // Every header the server returned is copied onto the PUT, before Content-Type is set.
        for (t in jtokens.keys()) {
            urlConnection.setRequestProperty(t, jtokens.getString(t))
        }
        urlConnection.setRequestProperty("Content-Type", "application/x-tar")
        urlConnection.requestMethod = "PUT"
        urlConnection.connectTimeout = Uploader.HTTP_TIMEOUT
        urlConnection.readTimeout = Uploader.HTTP_TIMEOUT
        urlConnection.doInput = true
        urlConnection.doOutput = true
        urlConnection.useCaches = false

        // HttpURLConnection then expects exactly tarSize bytes. Writing more, or closing after
        // fewer, throws an IOException, which ends in the coroutine handler as a counted error.
        urlConnection.setFixedLengthStreamingMode(track.tarSize)
        // Progress restarts at zero for each attempt. It is kept only in memory until the update
        // after success.
        track.uploaded = 0

        // Each entry gets a 512-byte header and data padded to 512-byte blocks, the sizes that
        // getTarLength assumes.
        val os = TarOutputStream(urlConnection.outputStream)
        for (i in 0..files.size-1) {
            val file = files[i]
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "uploadTar", "Track #${track.uid}: File #$i/${files.size}")
            if (shouldAbortWorking(track.uid)) { return }
            os.putNextEntry(TarEntry(file, file.name))
            val bis = BufferedInputStream(FileInputStream(file))
            // A one-megabyte buffer is allocated for each file.
            val data = ByteArray(1000000)
            var count = bis.read(data)
            while (count != -1) {
                os.write(data, 0, count)
                track.uploaded += count
                LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "uploadTar", "Track #${track.uid}: ${track.uploaded} bytes")
                informListener(track, false)
                // On abort mid-file the state stays UPLOADING, so the next run requests a new URL
                // and sends everything again.
                if (shouldAbortWorking(track.uid)) { bis.close(); return }
                count = bis.read(data)
            }
            os.flush()
            bis.close()

            // Adds the header and padding of this entry. A 1000-byte file has a tar length of
            // 1536, so 536 is added after its 1000 data bytes.
            track.uploaded += getTarLength(file.length()) - file.length()
        }
        os.close()
        // Read after close, so the response refers to the complete archive.
        val status = urlConnection.responseCode
        if (status in 200..299) {
            LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "uploadTar", "Http status ${status} response")
            // UPLOADED is saved before clean runs. If cleaning does not finish, getNextTrack
            // returns the track under UPLOADED and doCommunicatorWork cleans it later.
            track.state = Track.TrackState.UPLOADED.value
            DataManager.update(track)
            LogManager.log(LogManager.LEVEL.INFO, "Uploader", "uploadTar", "Track #${track.uid} uploaded")
            val preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
            // commit writes synchronously on this background coroutine.
            preferences.edit().putLong("tracks_lastupload", System.currentTimeMillis()).commit()
            track.uploaded = track.tarSize
            informListener(track, true)
            DataManager.initUploadAssets(track.uid, true)
            hasUploadedTrack = true
            // clean calls finishedProcessingTrack(true), which releases Communicator and clears
            // isBusy for this path.
            clean(track)
        } else {
            LogManager.log(LogManager.LEVEL.WARNING, "Uploader", "uploadTar", "Http status ${status} response")
            finishedProcessingTrack(false)
        }
    }

    /**
     * Forced calls always deliver. Unforced ones deliver only after LISTENER_INFORM_DELTA has
     * passed; with 1000 ms, calls at 0, 400 and 1200 ms deliver at 0 and 1200.
     */
    private fun informListener(track: Track, force:Boolean) {

        val now = System.currentTimeMillis()
        if (force || now > listenerInformedPrev + LISTENER_INFORM_DELTA) {
            for (l in listeners) {
                l.onTrackUpload(track)
            }
            listenerInformedPrev = now
        }
    }

    /**
     * Blocks on the database work, then forces a final listener update and reports success to
     * Communicator.
     */
    private fun clean(track: Track) {
        LogManager.log(LogManager.LEVEL.DEBUG, "Uploader", "clean", "Track #${track.uid}")
        runBlocking {
            cleanTrack(track)
        }
        LogManager.log(LogManager.LEVEL.INFO, "Uploader", "clean", "Track #${track.uid} cleaned")
        informListener(track, true)
        finishedProcessingTrack(true)
    }

    /**
     * One 512-byte header plus the data rounded up to whole 512-byte blocks: 0 gives 512, 1 gives
     * 1024, 512 gives 1024, 513 gives 1536.
     */
    private fun getTarLength(fileLength: Long): Long {
        return ((512 + 512*Math.ceil(fileLength / 512.0))).toLong()
    }

    /**
     * Fixed priority: UPLOADING, then PREPARED, then CLOSED, then UPLOADED. An interrupted
     * transfer therefore resumes before new tracks are prepared, and cleaning comes last.
     */
    private fun getNextTrack() : Track? {
        var t : Track? = null
        runBlocking {
            t = nextUploadingTrack()
        }
        if (t != null) {
            return t
        }
        runBlocking {
            t = nextPreparedTrack()
        }
        if (t != null) {
            return t
        }
        runBlocking {
            t = nextClosedTrack()
        }
        if (t != null) {
            return t
        }
        runBlocking {
            t = nextUploadedTrack()
        }
        if (t != null) {
            return t
        }
        return null
    }

    /**
     * Reads as many bytes as available() reports in one read call, then decodes them with the
     * platform default charset.
     */
    private fun readRawASCIITextFile(id: Int): String {
        val ins = MainActivity.context!!.resources.openRawResource(id)
        val buffer = ByteArray(ins.available())
        ins.read(buffer)
        return String(buffer)
    }

    private fun readRawFile(id: Int): ByteArray {
        val ins = MainActivity.context!!.resources.openRawResource(id)
        val buffer = ByteArray(ins.available())
        ins.read(buffer)
        return buffer
    }

    /**
     * Pictures are deleted first, then the CLEANED state is saved, and then the track row itself
     * is deleted.
     */
    private suspend fun cleanTrack(track: Track) {
        DataManager.deletePictures(track.uid, true)
        track.state = Track.TrackState.CLEANED.value
        DataManager.update(track)
        DataManager.delete(track)
    }

    /**
     * Each next*Track helper asks DataManager.getLastTrack for a track in one state and returns
     * null when none exists.
     */
    private suspend fun nextUploadingTrack(): Track? {
        return DataManager.getLastTrack(Track.TrackState.UPLOADING)
    }

    private suspend fun nextPreparedTrack(): Track? {
        return DataManager.getLastTrack(Track.TrackState.PREPARED)
    }

    private suspend fun nextClosedTrack(): Track? {
        return DataManager.getLastTrack(Track.TrackState.CLOSED)
    }

    private suspend fun nextUploadedTrack(): Track? {
        return DataManager.getLastTrack(Track.TrackState.UPLOADED)
    }

    /**
     * Wraps the track in a one-element list for DataManager.loadTracksInfo.
     */
    private suspend fun prepareTrack(track: Track) {
        DataManager.loadTracksInfo(arrayListOf(track))
    }

    private suspend fun prepareDeleteTrack(track: Track) {
        DataManager.delete(track)
    }

    private suspend fun preparePictureIds(track: Track): List<Long> {
        return DataManager.getPictureIds(track.uid)
    }

    private suspend fun preparePicture(id: Long): Picture {
        return DataManager.getPicture(id)
    }
}
