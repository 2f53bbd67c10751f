/*
 * Pairs an overridable, mutable type string with Double coordinates nested three list levels deep.
 */
package com.lansalor.client

data class RecordingRulesGeometryPoly(
    override var type: String,
    val coordinates: ArrayList<ArrayList<ArrayList<Double>>>
): RecordingRulesGeometry
