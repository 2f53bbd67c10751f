package com.lansalor.client

/**
 * The recording rules as the gateway sends them: a GeoJSON FeatureCollection and its hash.
 */
data class RecordingRules(val hash: String = "",
                          val rules: RecordingRulesRules = RecordingRulesRules())
