/*
 * Top-level holder for recording-rule features, defaulting to type FeatureCollection with an empty
 * list.
 */
package com.lansalor.client

data class RecordingRulesRules    (val type:String = "FeatureCollection",
                                   val features:ArrayList<RecordingRulesFeature> = ArrayList())
