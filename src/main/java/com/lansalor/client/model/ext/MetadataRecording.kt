/*
 * Immutable carrier of one recording's identifiers, tiling scheme, position, orientation angles,
 * timing and naming values, where only calibration and description may be null and rejected flags
 * the record.
 */
package com.lansalor.client.model.ext

class MetadataRecording(
    val recorderId: Int,
    val recordingId: Long,
    val calibration: String?,
    val tilingScheme: String,

    val latitude: Double,
    val longitude: Double,
    val altitude: Int,
    val utcTimeMillis: Long,
    val utcTime: String,
    val localTime: String,
    val positionUncertainty: Float,
    val yaw: Int,
    val pitch: Int,
    val roll: Int,
    val course: Int,
    val hfov: Int,
    val vfov: Int,
    val speed: Float,
    val name: String,
    val description: String?,
    val rejected: Boolean
) {
}
