/*
 * Keeps track and picture records in the app database in step with their folders under the app's
 * external files directory. On first use, the object opens the database, reads or creates an
 * installation id, and makes sure the root and tracks folders exist. It then starts a background
 * housekeeping pass that closes stale active tracks, deletes uploaded tracks and removes folders
 * that have no track row. Tracks are created active and closed through update, which stamps the
 * close time and drops tracks with no pictures; they are removed together with their folder. Each
 * recording gets a timestamped JPEG path under its track folder before its picture row is
 * inserted.
 */
package com.lansalor.client

import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.CameraModule
import com.lansalor.client.model.app.LensConfiguration
import com.lansalor.client.model.app.Recording
import com.lansalor.client.model.app.UploadAssets
import com.lansalor.client.model.db.AppDb
import com.lansalor.client.model.db.Picture
import com.lansalor.client.model.db.Track
import com.lansalor.client.utils.LogManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object DataManager {
	/**
	 * Minimum age, counted from the close time, before an uploaded track is deleted. At 0, any
	 * uploaded track whose closed time is not in the future is deleted on the next housekeeping
	 * pass.
	 */
	val DELETE_UPLOADED_TRACKS_MS = 0
	/**
	 * Id for this installation, read from preferences or generated as a random UUID when none is
	 * stored.
	 */
	var instanceId: String
	var rootFolder: File
	var tracksFolder: File
	private var db: AppDb

	init {
		db = AppDb.getDatabase()

		// Get application instanceId
		val preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
		instanceId = preferences.getString(MainActivity.context!!.getString(R.string.pref_application_instanceid_key), "")!!
		if ("" == instanceId) {
			instanceId = UUID.randomUUID().toString()
			preferences.edit().putString("pref_account_instanceid", instanceId).commit()
		}

		// Get storage folders
		val externalStorageFolder = MainActivity.context!!.getExternalFilesDir(null)
		// Throwing inside init fails object initialization, so the first access to DataManager
		// raises this error.
		if (externalStorageFolder == null) throw ExceptionInInitializerError("No storage folder could be retrieved")
		if (!externalStorageFolder.exists())
			if (!externalStorageFolder.mkdir())
				throw ExceptionInInitializerError("Storage folder does not exist")
		rootFolder = externalStorageFolder
		// Holds one subfolder per track, named by the track's numeric uid; deleteOrphanTracks
		// parses these names back.
		tracksFolder = File(rootFolder.absolutePath + "/tracks")
		if (!tracksFolder.exists())
			tracksFolder.mkdir()
		if (!tracksFolder.exists())
			throw ExceptionInInitializerError("Tracks folder could not be created")

		// Housekeeping
		val eh = CoroutineExceptionHandler { _, ex -> LogManager.log(LogManager.LEVEL.ERROR, "DataManager", "init", "Housekeeping exception = $ex") }
		// Housekeeping runs asynchronously, so init returns without waiting. The three steps run
		// in order, and an exception stops the remaining steps and is only logged.
		GlobalScope.launch(eh) {
			closeOldActiveTracks()
			deleteOldUploadedTracks()
			deleteOrphanTracks()
		}
	}

	/**
	 * Resolves tracks/<idTrack>/upload. When clean is true, the folder is wiped and recreated with
	 * an empty recordings subfolder, ready for new files. When clean is false, it only checks that
	 * track.gpx, recordings.gpx and recordings already exist, and throws naming the first one
	 * missing. The returned files need not exist yet when clean is true.
	 */
	fun initUploadAssets(idTrack: Long, clean: Boolean): UploadAssets {
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "initUploadAssets", "$clean")

		// Upload folder
		val folderUpload = File(tracksFolder.absolutePath + "/" + idTrack + "/upload")
		if (clean) {
			folderUpload.deleteRecursively()
			if (folderUpload.exists())
				throw Exception("Could not delete upload folder")
			folderUpload.mkdirs()
			if (!folderUpload.exists())
				throw Exception("Upload folder could not be created")
		}

		// Track file
		val fileTrack = File(folderUpload.absolutePath + "/track.gpx")
		if (!clean && !fileTrack.exists())
			throw Exception(fileTrack.name + " does not exist")

		// Recordings file
		val fileRecordings = File(folderUpload.absolutePath + "/recordings.gpx")
		if (!clean && !fileRecordings.exists())
			throw Exception(fileRecordings.name + " does not exist")

		// Recordings folder
		val recordingsFolder = File(folderUpload.absolutePath + "/recordings")
		if (!clean && !recordingsFolder.exists())
			throw Exception(recordingsFolder.name + " does not exist")
		if (!recordingsFolder.exists())
			recordingsFolder.mkdir()
		if (!recordingsFolder.exists())
			throw Exception("Recordings folder could not be created")

		return UploadAssets(fileTrack, fileRecordings, recordingsFolder)
	}

	/**
	 * The first active track returned stays open only while its newest picture is within the
	 * autostop window; every later one is closed. Example: an autostop of 5 gives 300000 ms, so a
	 * first track whose last picture is 6 minutes old is closed. Closing goes through update, so a
	 * track without pictures is deleted instead.
	 */
	suspend fun closeOldActiveTracks() {
		// Close active tracks: all but the first, and the first too once its last picture is too old
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "closeOldActiveTracks", "")
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
		// The preference stores minutes as a string; toLong throws if it is not a number.
		val timeAutoStartStopMillis = 60000 * sharedPreferences.getString(MainActivity.context!!.getString(R.string.pref_recording_autostop_key), MainActivity.context!!.getString(R.string.pref_recording_autostop_default))!!.toLong()
		val tracks = db.trackDao().getTracks(Track.TrackState.ACTIVE.value)
		var i = 0
		for (track in tracks) {
			LogManager.log(LogManager.LEVEL.TRACE, "DataManager", "closeOldActiveTracks", "Track #" + track.uid)
			var closeTrack: Boolean = 0 < i
			if (!closeTrack) {
				val lastPicture = db.pictureDao().getLast(track.uid)
				// A track with no pictures at all is closed as well.
				closeTrack = lastPicture == null || lastPicture.created < System.currentTimeMillis() - timeAutoStartStopMillis
			}
			if (closeTrack) {
				track.state = Track.TrackState.CLOSED.value
				update(track)
				LogManager.log(LogManager.LEVEL.INFO, "DataManager", "closeOldActiveTracks", "Closed track #" + track.uid)
			}
			i++
		}
	}

	suspend fun deleteOldUploadedTracks() {
		// Delete old uploaded tracks ...
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "deleteOldUploadedTracks", "")
		val tracksUploaded = db.trackDao().getTracks(Track.TrackState.UPLOADED.value)
		for (track in tracksUploaded) {
			// Age is measured from the close time, which update stamps when the track first
			// reaches a closed state.
			val millisSinceUpload = System.currentTimeMillis() - track.closed
			if (millisSinceUpload < DELETE_UPLOADED_TRACKS_MS)
				LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "deleteOldUploadedTracks", "Keep track #" + track.uid + " "+millisSinceUpload)
			else {
				LogManager.log(LogManager.LEVEL.INFO, "DataManager", "deleteOldUploadedTracks", "Delete track #" + track.uid + " "+millisSinceUpload)
				delete(track)
			}
		}
	}

	suspend fun deleteOrphanTracks() {
		// Delete track folders that have no track in the database ...
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "deleteOrphanTracks", "")
		// Folder names that do not parse as a number are skipped, so only numeric track folders
		// can be removed, and only when getTrack finds no row for them.
		for (folderTrack in tracksFolder.listFiles()) {
			if (folderTrack.isDirectory) {
				LogManager.log(LogManager.LEVEL.TRACE, "DataManager", "deleteOrphanTracks", folderTrack.toString())
				var trackID: Long
				try {
					trackID = folderTrack.name.toLong()
				} catch (e: Exception) {
					continue
				}
				if (getTrack(trackID) == null) {
					LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "deleteOrphanTracks", "Delete $folderTrack")
					folderTrack.deleteRecursively()
				}
			}
		}
	}

	/**
	 * Builds an active track stamped with the app's version name and the current time. It takes
	 * the lens model from whether the camera is fisheye and the field of view from the lens
	 * configuration. The insert blocks the calling thread, so the returned track already carries
	 * its database uid.
	 */
	fun createTrack(cameraModule: CameraModule, lensConfiguration: LensConfiguration): Track {
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "createTrack", "")
		val version = MainActivity.context!!.packageManager.getPackageInfo(MainActivity.context!!.packageName, 0).versionName
		val track = Track(0, version, System.currentTimeMillis())
		track.state = Track.TrackState.ACTIVE.value
		track.lens = if (cameraModule.isFisheye) CameraModule.LENS_SingleEquisolidFisheye else CameraModule.LENS_SingleCentralPerspective
		track.hfov = lensConfiguration.fov.width
		track.vfov = lensConfiguration.fov.height
		runBlocking {
			insert(track)
		}
		return track
	}

// Tracks
// ------

	suspend fun getFirstTrack(state: Track.TrackState): Track? {
		return db.trackDao().getFirstTrack(state.value)
	}

	suspend fun getLastTrack(state: Track.TrackState): Track? {
		return db.trackDao().getLastTrack(state.value)
	}

	suspend fun getTracks(): List<Track> {
		return db.trackDao().getTracks()
	}

	suspend fun getTrack(id: Long): Track? {
		return db.trackDao().getTrack(id)
	}

	/**
	 * Fills display fields on each track in place. When the first and last pictures are the same
	 * row, pictureLast is cleared, so a track with one picture shows it once. Counts and sizes are
	 * loaded only for active or closed tracks, and a null size sum becomes 0.
	 */
	suspend fun loadTracksInfo(tracks: List<Track>) {
		for (track in tracks) {
			// Pictures
			track.pictureFirst = db.pictureDao().getFirst(track.uid)
			track.pictureLast = db.pictureDao().getLast(track.uid)
			if (track.pictureFirst != null && track.pictureLast != null && track.pictureFirst!!.uid.equals(track.pictureLast!!.uid))
				track.pictureLast = null
			// Data
			if (track.state == Track.TrackState.ACTIVE.value || track.state == Track.TrackState.CLOSED.value) {
				track.amountPictures = getAmountPictures(track.uid)
				track.sizePictures = getSizePictures(track.uid) ?: 0L
			}
		}
	}

	internal suspend fun getAmountPictures(idTrack: Long): Int {
		return db.pictureDao().getAmount(idTrack)
	}

	suspend fun getSizePictures(idTrack: Long): Long? {
		return db.pictureDao().getSize(idTrack)
	}

	suspend fun insert(track: Track) {
		// The DAO returns the generated row id, which is written back so that later updates and
		// deletes target this row.
		track.uid = db.trackDao().insert(track)
	}

	/**
	 * The first time a track reaches CLOSED or a later state, its close time is stamped. The track
	 * is then deleted from the database if it has no pictures, and updated otherwise. Moving back
	 * below CLOSED resets the close time to 0, so it is stamped again on the next close. States
	 * are compared numerically, so this depends on their values being ordered.
	 */
	suspend fun update(track: Track) {
		if (track.state >= Track.TrackState.CLOSED.value && track.closed == 0L) {
			track.closed = System.currentTimeMillis()
			// Delete empty tracks!
			if (getAmountPictureIds(track.uid) == 0)
				db.trackDao().delete(track)
			else
				db.trackDao().update(track)
		} else {
			if (track.state < Track.TrackState.CLOSED.value && track.closed > 0)
				track.closed = 0
			db.trackDao().update(track)
		}
	}

	/**
	 * Asks the server to delete every track and removes each confirmed one locally. Returns true
	 * only if all were confirmed, which also holds when there are no tracks.
	 */
	suspend fun deleteAll() : Boolean {
		val tracks = db.trackDao().getAllTracks()
		val nrOfTracks = tracks.size
		var deleteCount = 0
		for (track in tracks)
			if (requestDelete(track, Uploader.HTTP_TIMEOUT))
				deleteCount++
		return deleteCount == nrOfTracks
	}

	/**
	 * Removes the row and the track folder with all its pictures and upload files. It then marks
	 * the in-memory object DELETED, so callers still holding it can see it is gone.
	 */
	suspend fun delete(track: Track) {
		db.trackDao().delete(track)
		val folderTrack = File(tracksFolder.absolutePath + "/" + track.uid)
		if (folderTrack.exists())
			folderTrack.deleteRecursively()
		track.state = Track.TrackState.DELETED.value
	}

	/**
	 * An active track is set to closed on the object only; this is not saved. The local copy is
	 * deleted only when the server confirms. On false, the track stays and false is returned.
	 */
	suspend fun requestDelete(track: Track, timeout: Int) : Boolean {
		if (track.state == Track.TrackState.ACTIVE.value)
			track.state = Track.TrackState.CLOSED.value
		val uploaded = Uploader.requestDelete(track.uid, timeout)
		if (uploaded)
			delete(track)
		return uploaded
	}


// Pictures
// --------
	fun createRecording(idTrack: Long): Recording {
		// Picks a file path named after the current epoch millisecond, creates its date and hour
		// folders, and inserts the picture row while blocking the caller. The JPEG itself is not
		// written here.
		LogManager.log(LogManager.LEVEL.DEBUG, "DataManager", "createRecording", "")

		// Picture file goes into pictures/yyyyMMdd/HH/<created>.jpg
		val pictureFolder = File(tracksFolder.absolutePath + "/" + idTrack + "/pictures")
		var file = File("")
		var fileCreationSafetyCounter = 10
		val filename: String
		var created = 0L
		while (true) {
			created = Date().time
			// The date and hour folders use the device's default time zone, while the file name is
			// raw epoch milliseconds.
			var folder = File(pictureFolder.absolutePath + "/" + SimpleDateFormat("yyyyMMdd").format(created) + "/" + SimpleDateFormat("HH").format(created))
			if (!folder.exists())
				folder.mkdirs()
			if (!folder.exists())
				throw Exception("Folder " + folder + " could not be created")
			file = File(folder.absolutePath + "/" + created + ".jpg")
			// If a file for this millisecond already exists, the loop waits 100 ms and retries
			// with a new timestamp. After 11 failed tries it throws.
			if (!file.exists()) {
				// The stored name is relative to the pictures folder; getFile joins it back onto
				// the track's path.
				filename = file.absolutePath.substring(pictureFolder.absolutePath.length + 1)
				break
			}
			Thread.sleep(100)
			if (--fileCreationSafetyCounter < 0)
				throw Exception("Filename could not be defined")
		}

		// Insert into DB
		var picture = Picture(0, idTrack, created, filename)
		runBlocking {
			insert(picture)
		}
		return Recording(picture, file)
	}

	suspend fun getNext(idTrack: Long, created: Long): Picture? {
		return db.pictureDao().getNext(idTrack, created)
	}

	suspend fun getPicture(id: Long): Picture {
		return db.pictureDao().getPicture(id)
	}

	suspend fun getPictureIds(idTrack: Long): List<Long> {
		return db.pictureDao().getPictureIds(idTrack)
	}

	suspend fun getAmountPictureIds(idTrack: Long): Int {
		return db.pictureDao().getAmountPictureIds(idTrack)
	}

	suspend fun insert(picture: Picture) {
		picture.uid = db.pictureDao().insert(picture)
	}

	suspend fun update(picture: Picture) {
		db.pictureDao().update(picture)
	}

	/**
	 * Stores the picture's metadata with the size of its file, which is 0 until the JPEG is saved.
	 */
	suspend fun updateRecording(recording: Recording) {
		recording.picture.size = recording.file.length()
		update(recording.picture)
	}

	/**
	 * With keepFirstAndLast, the first and last entries of the id list are kept, and tracks with
	 * two or fewer pictures are left untouched. For example, with 5 ids, indices 1 to 3 are
	 * deleted. Without it, every picture is deleted.
	 */
	suspend fun deletePictures(idTrack: Long, keepFirstAndLast: Boolean) {
		val pictures = getPictureIds(idTrack)
		// Keep first/last image?
		var indexFirst = 0
		var indexLast = pictures.size
		if (keepFirstAndLast) {
			if (pictures.size <= 2)
				return
			indexFirst += 1
			indexLast -= 1
		}
		// Delete pictures
		for (idxPicture in indexFirst until indexLast) {
			val picture = getPicture(pictures.get(idxPicture))
			delete(picture)
		}
	}

	suspend fun delete(picture: Picture) {
		// A missing file is not an error; the row is deleted either way.
		val pictureFile = getFile(picture)
		if (pictureFile != null)
			pictureFile.delete()
		db.pictureDao().delete(picture)
	}

	/**
	 * Returns null when no filename is set or the file is not on disk, such as before the JPEG is
	 * saved or after it was deleted.
	 */
	fun getFile(picture: Picture): File? {
		if (picture.filename == null)
			return null
		var file = File(tracksFolder.absolutePath + "/" + picture.idTrack + "/pictures/" + picture.filename)
		return if (!file.exists()) null else file
	}

}
