package com.lansalor.client

/**
 * A GeoJSON geometry; its type tells which class holds the coordinates.
 */
interface RecordingRulesGeometry {
    var type: String
}
