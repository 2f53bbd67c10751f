package com.lansalor.client

/**
 * One GeoJSON feature: an area (Polygon or MultiPolygon) with the rule that holds inside it. The id
 * is given on download, in the server's order.
 */
data class RecordingRulesFeature(val type: String,
                                 val properties: RecordingRulesProperties,
                                 val geometry: RecordingRulesGeometry) {
    var id: Int = 0
}
