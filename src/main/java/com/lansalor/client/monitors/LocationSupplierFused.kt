/*
 * Asks the fused location provider for one-second, high-accuracy updates and hands qualifying
 * fixes to the monitor. start() first checks location permission, then reads the displacement and
 * the speed range from preferences, registers a callback and keeps the client. The client field
 * also serves as the running flag: it is non-null only between a successful start() and stop().
 * Because of that, a second start() does nothing while the client is set. stop() unregisters the
 * same callback instance and clears the client, so a later start() registers afresh.
 */
package com.lansalor.client.monitors

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import androidx.preference.PreferenceManager
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.fragments.PermissionsFragment
import com.lansalor.client.utils.LogManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task

/**
 * Supplies fixes from the fused provider and forwards only those whose speed lies within the
 * configured range, to the monitor.
 */
class LocationSupplierFused(locationMonitor: LocationMonitor, private val geofencing: Float = 0f) : LocationSupplier(locationMonitor,
  geofencing
) {

  /**
   * Set only at the end of start() and cleared in stop(); isRunning() and the already-started
   * guard both read it.
   */
  private var fusedLocationClient: FusedLocationProviderClient? = null
  private var locationCallback: LocationCallback? = null
  private var locationRequest: LocationRequest? = null

  private var _listener: LocationMonitor.OnLocationChangeListener? = null

  /**
   * Speed bounds in m/s. They are assigned in start() before the callback is registered, so the
   * callback never sees the zero defaults.
   */
  private var speedMinReq = 0f
  private var speedMaxReq = 0f

  fun init() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitorFused", "init", "")
  }

  override fun start() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitorFused", "start", "")
    // Are we allowed to fine locate?
    if (!PermissionsFragment.hasPermissions(MainActivity.context!!)) {
      // Without permission the welcome screen replaces the main activity and no updates are
      // requested, so isRunning() stays false.
      MainActivity.activity!!.startActivity(Intent(MainActivity.activity!!, WelcomeActivity::class.java))
      MainActivity.activity!!.finish()
      return
    }
    // Already started ?
    if (fusedLocationClient != null) {
      // Prevents registering a second callback on top of the first.
      return
    }

    // Read parameters
    var smallestDisplacement = 0f
    val prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
    val distanceMeters = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_interval_key),
      MainActivity.context!!.getString(R.string.pref_recording_interval_default)
    )!!
    // toFloat() throws NumberFormatException if the stored preference is not numeric.
    smallestDisplacement = distanceMeters.toFloat()
    val speedKmhMin = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_speed_key),
      MainActivity.context!!.getString(R.string.pref_recording_speed_default)
    )!!
    // Converts km/h to m/s, for example 18 km/h / 3.6 = 5 m/s.
    speedMinReq = speedKmhMin.toFloat() / 3.6f
    val speedKmhMax = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_speedmax_key),
      MainActivity.context!!.getString(R.string.pref_recording_speedmax_default)
    )!!
    speedMaxReq = speedKmhMax.toFloat() / 3.6f

    // Create a location request
    locationRequest = LocationRequest()
    // Updates arrive at most once a second, and only after the device has moved
    // smallestDisplacement meters.
    locationRequest!!.interval = 1000 // 1 second
    locationRequest!!.fastestInterval = 1000 // 1 second
    locationRequest!!.smallestDisplacement = smallestDisplacement
    locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

    // Create a callback for location monitoring
    locationCallback = object : LocationCallback() {
      override fun onLocationResult(locationResult: LocationResult) {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitorFused", "onLocationResult", "")
        if (locationResult == null) {
          return
        }
        if (locationResult.locations.isEmpty()) {
          return
        }
        // When a batch holds several fixes, only the newest is checked and the earlier ones are
        // dropped.
        val location = locationResult.lastLocation

        LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitorFused", "init",
          "${location!!.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s")

        // Speed requirement
        if (location.speed < speedMinReq) {
          return
        }
        if (location.speed > speedMaxReq) {
          return
        }

        // Informs listener
        locationMonitor.informListenersOnLocationChange(this@LocationSupplierFused, location)
      }
    }

    // Start the location monitoring
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(MainActivity.context!!)
    // With a null Looper the callback runs on the calling thread's Looper, so start() must be
    // called from a thread that has one.
    fusedLocationClient!!.requestLocationUpdates(locationRequest!!, locationCallback!!, null)
  }

  override fun stop() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationMonitorFused", "stop", "")
    // Are we allowed to fine locate?
    if (!PermissionsFragment.hasPermissions(MainActivity.context!!)) {
      return
    }
    // Stop
    fusedLocationClient?.let { client ->
      client.removeLocationUpdates(locationCallback!!)
      fusedLocationClient = null
    }
  }

  override fun isRunning(): Boolean {
    return fusedLocationClient != null
  }

  override fun getCurrentLocation(): Location? {
    // TODO implement
    TODO("To implement")
  }

  @SuppressLint("MissingPermission")
  private fun getCurrentLocationImpl(cts: CancellationTokenSource): Task<Location> {
    return fusedLocationClient!!.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cts.token)
  }

}
