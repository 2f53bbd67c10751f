/*
 * Holds a millisecond timestamp with charging and okay flags; no logic.
 */
package com.lansalor.client.model.app

class Battery (
    var utcMillis :Long,
    var isCharging :Boolean,
    var isOkay     :Boolean,
) {
}
