/*
 * Holds yaw, pitch and roll in whole degrees with a timestamp, normalizing the angles passed to
 * the constructor.
 */
package com.lansalor.client.model.app

import com.lansalor.client.utils.MathUtility

class Orientation(
    var utcMillis: Long,
    yaw: Int,
    pitch: Int,
    roll: Int
) {
    var yaw = yaw
    var pitch = pitch
    var roll = roll

    constructor(): this(0,0,0,0)

    /**
     * Yaw goes through the unsigned fixer, while pitch and roll go through the signed one, and
     * results are truncated to Int; later assignments to the vars skip this step.
     */
    init{
        this.yaw = MathUtility.fixAngleDegree(yaw.toDouble()).toInt()
        this.pitch = MathUtility.fixAngleDegreeSigned(pitch.toDouble()).toInt()
        this.roll = MathUtility.fixAngleDegreeSigned(roll.toDouble()).toInt()
    }

    override fun toString(): String {
        return String.format("yaw: %d, pitch: %d, roll: %d", yaw, pitch, roll)
    }

    companion object {
        /**
         * Gives "?" for a null orientation.
         */
        fun toString(orientation: Orientation?): String {
            return orientation?.toString() ?: "?"
        }
    }
}
