/*
 * Describes one camera's fixed properties, keeps a growing list of its lens configurations and
 * builds a two-line display label from its fields.
 */
package com.lansalor.client.model.app

import android.util.SizeF
import java.util.Locale

class CameraModule(
    val id: String,
    var physicalSize: SizeF,
    val isFacingFront: Boolean,
    val sensorOrientation: Int,
    val isFisheye: Boolean,
    val focalLength: Float
) {
    var configurations: ArrayList<LensConfiguration> = ArrayList()

    /**
     * The label reads portrait when sensorOrientation modulo 180 is nonzero, so 90 or 270 give
     * portrait and 0 or 180 landscape; the focal length prints with two decimals in US locale.
     */
    val name: String
        get() {
            return String.format(
                Locale.US,
                "%s %s\n%.2f mm (%s)",
                if(isFacingFront) "FRONT" else "BACK",
                if(sensorOrientation%180==0) "landscape" else "portrait",
                focalLength,
                if(isFisheye) "fisheye" else "rectilinear"
            )
        }

    companion object {
        val LENS_SingleEquisolidFisheye: String = "SingleEquisolidFisheye"
        val LENS_SingleCentralPerspective: String = "SingleCentralPerspective"
    }
}
