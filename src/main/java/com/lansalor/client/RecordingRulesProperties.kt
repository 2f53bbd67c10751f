/*
 * Holds one recording rule: nullable date and time strings, weekday numbers, a distance, and a
 * priority that can be changed, plus computed Calendar and time fields.
 */
package com.lansalor.client

import java.util.Calendar

data class RecordingRulesProperties(val allowed:Boolean,
                                    val endDate:String?,
                                    var endTime:String?,
                                    val startDate: String?,
                                    val startTime:String?,
                                    val weekdates:ArrayList<Int>,
                                    val recDistance:Int,
                                    var priority:Int
){
    /**
     * These four fields sit outside the constructor and are marked transient, so they are left out
     * of equals, hashCode, copy and serialization.
     */
    @Transient
    var cEndDate:Calendar? = null
    @Transient
    var cStartDate:Calendar? = null
    @Transient
    var sStartTime:Long = 0
    @Transient
    var sEndTime:Long = 86400
}
