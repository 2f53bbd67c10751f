/*
 * Gson-mapped holder for a track's tiling scheme, hfov and vfov, with empty and zero defaults.
 */
package com.lansalor.client.model.db

import com.google.gson.annotations.SerializedName

class TrackMetadata {
    @SerializedName("tilingScheme")
    var tilingScheme: String = ""

    @SerializedName("hfov")
    var hfov: Int = 0

    @SerializedName("vfov")
    var vfov: Int = 0

}
