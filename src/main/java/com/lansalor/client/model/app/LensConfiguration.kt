/*
 * Describes one selectable output size with its field of view and builds a display label.
 */
package com.lansalor.client.model.app

import android.util.Size
import java.util.Locale

class LensConfiguration (
    val index      : Int,
    val jpgSize    : Size,
    val fov        : Size,
    val isCropped  : Boolean
) {
    /**
     * Megapixels: 4000 x 3000 gives 12000000 / 1000000f = 12.0, printed as 12.0 Mpx.
     */
    val resolution = jpgSize.width * jpgSize.height / 1000000f

    val name: String
    get() {
        return String.format( Locale.US,
            "%.1f Mpx, %s px\nFOV: %d x %d deg%s\n",
            resolution, jpgSize.toString(), fov.width, fov.height, if(isCropped) " (cropped)" else ""
        )
    }
}
