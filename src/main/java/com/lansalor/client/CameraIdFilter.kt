/*
 * Narrows CameraX's camera list to the camera whose id matches Recorder.cameraModule, and falls
 * back to every camera when none matches. The CameraFilter override maps each CameraInfo to its
 * Camera2 id and characteristics, hands that map to the map-based filter, then maps the surviving
 * ids back to the original CameraInfo objects. LinkedHashMap keeps the input order throughout.
 */
package com.lansalor.client

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraFilter
import androidx.camera.core.CameraInfo
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.StringUtils

@OptIn(ExperimentalCamera2Interop::class)
internal object CameraIdFilter: CameraFilter {
	override fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo> {
		val infos = cameraInfos.associateBy { Camera2CameraInfo.from(it).cameraId }
		val idCharMap = LinkedHashMap(infos.mapValues { Camera2CameraInfo.extractCameraCharacteristics(it.value) })
		return filter(idCharMap).keys.map { infos.getValue(it) }
	}

	fun filter(idCharMap: LinkedHashMap<String, CameraCharacteristics>): LinkedHashMap<String, CameraCharacteristics> {
		val resultCameras = LinkedHashMap<String, CameraCharacteristics>()
		for (entry in idCharMap.entries) {
			LogManager.log(LogManager.LEVEL.DEBUG, "Recorder", "bindCameraUseCases", "Camera #${entry.key}")
			// Recorder.cameraModule must be set before filtering, otherwise the !! throws; since
			// map keys are unique, at most one entry matches.
			if (Recorder.cameraModule!!.id == entry.key) {
				LogManager.log(LogManager.LEVEL.INFO, "Recorder", "bindCameraUseCases",
					"Add selected camera #${entry.key} to filter")
				resultCameras[entry.key] = entry.value
			}
			// The per-key characteristics dump runs only when TRACE is enabled for the "Recorder"
			// tag.
			if (LogManager.isEnabled(LogManager.LEVEL.TRACE, "Recorder")) {
				val cc = entry.value
				for (id in cc.physicalCameraIds)
					LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "bindCameraUseCases", "$id")
				for (key in cc.keys) {
					val obj = cc.get(key)
					val objAsString = StringUtils.toString(obj)
					LogManager.log(LogManager.LEVEL.TRACE, "Recorder", "bindCameraUseCases", "$key=$objAsString")
				}
			}
		}
		if (resultCameras.isEmpty()) {
			// Selected camera not found: fall back to all available cameras
			for (entry in idCharMap.entries) {
				LogManager.log(LogManager.LEVEL.WARNING, "Recorder", "bindCameraUseCases",
					"Add default camera #${entry.key} to filter")
				resultCameras[entry.key] = entry.value
			}
		}
		// This map is empty only when idCharMap itself was empty.
		return resultCameras
	}
}
