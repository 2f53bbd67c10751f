/*
 * Tracks requester tags in a set and holds one partial wake lock exactly while the set is
 * non-empty: the first tag added acquires it and removing the last releases it. request is
 * synchronized, so the set and lock change together, and a repeated tag counts once.
 */
package com.lansalor.client

import android.content.Context
import android.os.PowerManager
import com.lansalor.client.utils.LogManager

/**
 * Holds one partial wake lock while any requester (by tag) wants the CPU kept awake.
 */
object WakelockManager {
    private val requesters = HashSet<String>()
    private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized fun request(tag: String, on: Boolean) {
        if (on) requesters.add(tag) else requesters.remove(tag)
        LogManager.log(LogManager.LEVEL.DEBUG, "WakelockManager", "request", "$tag=$on requesters=$requesters")
        if (requesters.isNotEmpty() && wakeLock == null) {
            val powerManager = ThisApplication.instance.getSystemService(Context.POWER_SERVICE) as PowerManager
            // acquire without a timeout holds the lock until the release below.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Recorder:WakelockManager").apply { acquire() }
        } else if (requesters.isEmpty() && wakeLock != null) {
            wakeLock!!.release()
            wakeLock = null
        }
    }
}
