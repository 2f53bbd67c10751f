/*
 * Interpolates numbers and compass angles in degrees, normalises angles, and measures the distance
 * between two coordinates. The angle helpers all build on fixAngleDegree. Angle interpolation
 * takes the shorter way round the circle.
 */
package com.lansalor.client.utils

import android.location.Location

object MathUtility
{
    fun getInterpolatedValue(start: Double, end: Double, fraction: Double) : Double
    {
        return (end - start) * fraction + start;
    }

    fun getInterpolatedValue(start: Long, end: Long, fraction: Double) : Long
    {
        // The scaled difference is truncated toward zero: 0 to 10 at 0.25 gives 2.5, which becomes
        // 2.
        return ((end - start) * fraction).toLong() + start;
    }

    fun getInterpolatedAngle(start: Double, end: Double, fraction: Double) : Double
    {
        // From 350 to 10, diff is 20 rather than -340, so a fraction of 0.5 gives 360, which is
        // normalised to 0.
        val diff = getDiffAngleDegrees(end, start)
        return fixAngleDegree(start + diff * fraction)
    }

    // Gives the signed shortest turn from angle2 to angle1, in -180 until 180; for example, (10,
    // 350) gives 20.
    fun getDiffAngleDegrees(angle1: Double, angle2: Double) : Double
    {
        val angle180 = 180.0
        val diff = fixAngleDegree(angle1 - angle2 + angle180)
        return diff - angle180
    }

    // The result lies in 0 until 360, e.g. 370 gives 10 and -30 gives 330.
    fun fixAngleDegree(angle: Double) : Double
    {
        return (angle % 360 + 360) % 360
    }

    fun fixAngleDegreeSigned(angle: Double) : Double
    {
        val angle180 = 180.0
        val posAngle = fixAngleDegree(angle180 + angle)
        return posAngle - angle180
    }

    // Returns metres, as given by Android's Location.distanceTo.
    fun distance(latA: Double, lngA: Double, latB: Double, lngB: Double) : Double
    {
        val locationA = Location("point A")
        locationA.latitude = latA
        locationA.longitude = lngA

        val locationB = Location("point B")
        locationB.latitude = latB
        locationB.longitude = lngB

        return locationA.distanceTo(locationB).toDouble()
    }
}
