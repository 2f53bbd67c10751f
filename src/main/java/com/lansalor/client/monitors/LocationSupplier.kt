/*
 * Defines how the monitor starts, stops, checks and reads each location source it creates.
 */
package com.lansalor.client.monitors

import android.location.Location

abstract class LocationSupplier(
    protected val locationMonitor: LocationMonitor,
    private val geofencing: Float = 0f)
{
    abstract fun start()
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun getCurrentLocation(): Location?
}
