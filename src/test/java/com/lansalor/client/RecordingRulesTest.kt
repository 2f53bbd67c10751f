/*
 * Checks how RecordingRulesManager.isRecordingAllowed weighs weekdays, date ranges, time windows,
 * priority and polygon holes. Each rule is a square on the diagonal. Each probe point has equal
 * latitude and longitude and falls into one case, so the expected list reads as one result per
 * case.
 */
package com.lansalor.client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest : AppTest() {
    /**
     * Builds the coordinates of a one-ring GeoJSON Polygon: a square from (from, from) to (to,
     * to), closed by repeating the first corner.
     */
    private fun square(from: Double, to: Double) = "[[[$from,$from],[$to,$from],[$to,$to],[$from,$to],[$from,$from]]]"

    /**
     * Properties are spliced in as raw JSON text, so callers pass already quoted key-value pairs.
     */
    private fun feature(square: String, properties: String, priority: Int = 1, allowed: Boolean = true) =
        """{"type":"Feature","properties":{"allowed":$allowed,"priority":$priority,"recDistance":5,$properties},
            "geometry":{"type":"Polygon","coordinates":$square}}"""

    @Test
    fun weekdaysDatesTimesAndPriorityDecide() {
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 gives
        // 0..6 with Sunday as 0, the numbering this test uses in weekdates.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val otherDays = (0..6).filter { it != today }
        val day = SimpleDateFormat("yyyy-MM-dd")
        val yesterday = day.format(Date(System.currentTimeMillis() - 86_400_000))
        val tomorrow = day.format(Date(System.currentTimeMillis() + 86_400_000))
        val allDays = "\"weekdates\":[0,1,2,3,4,5,6]"
        // The current hour and minute, with seconds set to zero, so a rule starting at that time
        // has already begun.
        val thisMinute = SimpleDateFormat("HH:mm").format(Date()) + ":00"
        // Removes the outer square's last bracket and the inner square's first. The result is one
        // coordinates array with an outer ring over 60..61 and a second ring over 60.4..60.6.
        val ringWithHole = square(60.0, 61.0).dropLast(1) + "," + square(60.4, 60.6).drop(1)
        val features = listOf(
            feature(square(10.0, 11.0), "\"weekdates\":$otherDays"),
            feature(square(20.0, 21.0), "$allDays,\"endDate\":\"$yesterday\""),
            feature(square(22.0, 23.0), "$allDays,\"startDate\":\"$tomorrow\""),
            feature(square(30.0, 31.0), "$allDays,\"startTime\":\"00:00:00\",\"endTime\":\"00:00:01\""),
            feature(square(40.0, 41.0), "$allDays,\"startDate\":\"$yesterday\",\"endDate\":\"$tomorrow\""),
            feature(square(40.4, 40.6), allDays, priority = 9, allowed = false),
            feature(square(50.0, 51.0), "$allDays,\"startTime\":\"$thisMinute\""),
            feature(ringWithHole, allDays))
        AppHost.holdRules("""{"hash":"h","rules":{"type":"FeatureCollection","features":[${features.joinToString(",")}]}}""")
        AppHost.returningUser()
        AppHost.launch()

        // a rule counts from its start minute; a Polygon's second ring is a hole
        val allowed = listOf(10.5, 20.5, 22.5, 30.5, 40.2, 40.5, 50.5, 60.2, 60.5, 70.0).map { RecordingRulesManager.isRecordingAllowed(at(it, it)) }
        // Expected results by point. 10.5 is not allowed today (its weekdays exclude today). 20.5
        // ended yesterday. 22.5 starts tomorrow. 30.5's one-second window after midnight is not
        // now. 40.2 is within a current date range. 40.5 falls in the priority-9 forbidding
        // square, which wins. 50.5 starts this minute. 60.2 is in the ring, but 60.5 is in the
        // hole. 70.0 matches no rule.
        assertEquals(listOf(false, false, false, false, true, false, true, true, false, false), allowed)
    }
}
