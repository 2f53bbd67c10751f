/*
 * Builds the list of camera modules from the device cameras the first time the object is used, and
 * picks defaults from it. The init block reads each camera's sensor size, first focal length,
 * facing and orientation, classifies it as fisheye, and adds one lens configuration per JPEG
 * output size with its angle of view and a crop flag. setDefaultModule and setDefaultResolution
 * score that list, commit the chosen index to the default shared preferences and return it.
 */
package com.lansalor.client.utils

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SizeF
import androidx.preference.PreferenceManager
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.CameraModule
import com.lansalor.client.model.app.LensConfiguration
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.system.exitProcess

object CameraUtility {

    /**
     * Filled once in init; a module's position in this list is the index stored as the camera
     * module preference.
     */
    var modules: ArrayList<CameraModule>

    init {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "CameraUtility",
            "init",
            ""
        )
        modules = java.util.ArrayList()
        // MainActivity.context must be set before the first access to this object, otherwise the
        // !! throws.
        val cameraManager = MainActivity.context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraList = cameraManager.cameraIdList
        for (cameraId in cameraList) {
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            val sizeSensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            // Only the first listed focal length is used for every later angle calculation.
            val focalLength = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.get(0)
            if (sizeSensor == null || focalLength == null) {
                LogManager.log(
                    LogManager.LEVEL.FATAL,
                    "CameraUtility",
                    "init",
                    "No physical size or focal length can be determined from your device camera"
                )
                // A single camera lacking either value ends the whole process, not just that
                // camera.
                exitProcess(0)
            }
            // Applies the fisheye formula to the full sensor and flags the camera as fisheye when
            // that width angle exceeds 120 degrees.
            val isFisheye = 120 < calculateFOV(focalLength, sizeSensor, true).width
            val orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
            val isFacingFront = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            val module = CameraModule(
                cameraId,
                sizeSensor,
                isFacingFront,
                orientation,
                isFisheye,
                focalLength
            )
            modules.add(module)
            var outputSizes: Array<Size>? = null
            val streamConfigMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (streamConfigMap != null) {
                outputSizes = streamConfigMap.getOutputSizes(ImageFormat.JPEG)
            }
            if (outputSizes != null) {
                for (outputSize in outputSizes) {
                    // The sensor area is trimmed to the output aspect. Example: a 6.4 x 4.8 sensor
                    // (ratio 1.33) with 1920 x 1080 output (1.78) gives aspectRatio 1.33, so the
                    // height is cut to 4.8 / 1.33 = 3.6 and the width stays 6.4.
                    val sizeRatio = outputSize.width.toFloat() / outputSize.height
                    val sensorRatio = sizeSensor.width / sizeSensor.height
                    val aspectRatio = sizeRatio / sensorRatio
                    val sizeTarget: SizeF = if (aspectRatio == 1f) {
                        sizeSensor
                    } else if (aspectRatio < 1f) {
                        SizeF(sizeSensor.width * aspectRatio, sizeSensor.height)
                    } else {
                        SizeF(
                            sizeSensor.width,
                            sizeSensor.height / aspectRatio
                        )
                    }
                    val fov = calculateFOV(focalLength, sizeTarget, isFisheye)
                    // Rounding to hundredths lets ratios within about half a percent of the
                    // sensor's count as uncropped.
                    val isCropped = 100 != Math.round(aspectRatio * 100)
                    module.configurations.add(
                        LensConfiguration(
                            module.configurations.size,
                            outputSize,
                            fov,
                            isCropped
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns whole-degree horizontal and vertical angles of view. The rectilinear branch uses
     * 2*atan(d / 2f): a 6.4 mm width at 4 mm focal length gives 2*atan(0.8), about 77 degrees. The
     * fisheye branch uses 4*asin(d / 4f); if d exceeds 4f, asin yields NaN and toInt turns it into
     * 0.
     */
    private fun calculateFOV(focalLength: Float, sizeSensor: SizeF, isFisheye: Boolean): Size {
        return if (isFisheye)
            Size(
                Math.toDegrees(
                    asin(
                        sizeSensor.width.toDouble() / (focalLength * 4.0f)
                    ) * 4.0
                ).toInt(),
                Math.toDegrees(
                    asin(
                        sizeSensor.height.toDouble() / (4.0f * focalLength)
                    ) * 4.0
                ).toInt()
            )
        else
            Size(
                Math.toDegrees(
                    atan(
                        sizeSensor.width.toDouble() / (focalLength * 2.0f)
                    ) * 2.0
                ).toInt(),
                Math.toDegrees(
                    atan(
                        sizeSensor.height.toDouble() / (2.0f * focalLength)
                    ) * 2.0
                ).toInt()
            )
    }

    /**
     * Keeps a running candidate: the first module, then any back-facing one over a front-facing
     * candidate, then, among modules facing the same way, a fisheye over a non-fisheye, or
     * otherwise a shorter focal length. The winning index is committed synchronously as a string;
     * an empty module list makes defaultModule!! throw.
     */
    fun setDefaultModule(): Int {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "CameraUtility",
            "setDefaultModule",
            ""
        )
        var defaultId = -1
        var defaultModule: CameraModule? = null
        modules.forEachIndexed { i, module ->
            var nominate = false
            if (defaultId < 0) {
                nominate = true
            } else if (!module.isFacingFront && defaultModule!!.isFacingFront) {
                nominate = true
            } else if (module.isFacingFront == defaultModule!!.isFacingFront) {
                if (module.isFisheye && !defaultModule!!.isFisheye) {
                    nominate = true
                } else if (module.focalLength < defaultModule!!.focalLength) {
                    nominate = true
                }
            }
            if (nominate) {
                defaultId = i
                defaultModule = module
            }
        }
        PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!).edit()
            .putString(MainActivity.context!!.getString(
                R.string.pref_camera_module_key
            ), defaultId.toString())
            .commit()
        LogManager.log(
            LogManager.LEVEL.INFO,
            "CameraUtility",
            "setDefaultModule",
            "Set #$defaultId (${defaultModule!!.name.replace('\n', ' ')})"
        )
        return defaultId
    }

    /**
     * Scores every configuration of the given module. Each factor is divided by the module's
     * maximum, so it stays at or below 1; modFovR, the largest distance of a resolution from 7, is
     * at least 1.
     */
    fun setDefaultResolution(cameraModuleIndex: Int): Int {
        LogManager.log(
            LogManager.LEVEL.DEBUG,
            "CameraUtility",
            "setDefaultResolution",
            ""
        )
        val module = modules[cameraModuleIndex]
        var modFovW = 1
        var modFovH = 1
        var modFovR = 1.0f
        module.configurations.forEach { c ->
            modFovW = Math.max(modFovW, c.fov.width)
            modFovH = Math.max(modFovH, c.fov.height)
            modFovR = Math.max(modFovR, abs(7f - c.resolution))
        }
        var defaultResolutionScore = -1.0
        var default: LensConfiguration? = null
        for (c in module.configurations) {
            val scoreFovW = c.fov.width.toDouble() / modFovW
            val scoreFovH = c.fov.height.toDouble() / modFovH
            val scoreResolution = 1 - abs(7f - c.resolution).toDouble() / modFovR
            // Example: width 60 of a maximum 80 gives 0.75, resolution 5 with modFovR 4 gives 1 -
            // 2/4 = 0.5, and height 45 of 60 gives 0.75, so the score is 0.375 + 0.2 + 0.075 =
            // 0.65.
            val score = 0.5 * scoreFovW + 0.4 * scoreResolution + 0.1 * scoreFovH
            LogManager.log(
                LogManager.LEVEL.TRACE,
                "CameraUtility",
                "setDefaultResolution",
                "${c.name.replace('\n', ' ')}: Score = $score"
            )
            // The strict comparison keeps the earliest configuration on a tie; an empty
            // configuration list leaves default null, and the !! below throws.
            if (default == null || score > defaultResolutionScore) {
                defaultResolutionScore = score
                default = c
            }
        }
        PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!).edit()
            .putString(MainActivity.context!!.getString(
                R.string.pref_camera_resolution_key
            ), default!!.index.toString()).commit()
        LogManager.log(
            LogManager.LEVEL.INFO,
            "CameraUtility",
            "setDefaultResolution",
            "Set #${default.index} (${default.name.replace('\n', ' ')})"
        )
        return default.index
    }



}
