/*
 * Pairs an overridable, mutable type string with Double coordinates nested four list levels deep.
 */
package com.lansalor.client

data class RecordingRulesGeometryMultiPoly(
    override var type: String,
    val coordinates: ArrayList<ArrayList<ArrayList<ArrayList<Double>>>>
) : RecordingRulesGeometry
