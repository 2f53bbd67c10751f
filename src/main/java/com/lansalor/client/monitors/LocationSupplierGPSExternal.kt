/*
 * Takes fixes from an external GPS module over Bluetooth, acting as the LocationListener of a
 * BluetoothManagerGPS that start() creates with itself. start() reads the distance, speed and
 * accuracy limits from preferences, with a positive geofencing distance overriding the recording
 * interval. The manager's presence marks the supplier as started. onLocationChanged drops zero and
 * inaccurate fixes, then builds up distance from speed times elapsed time. Once that distance
 * exceeds smallestDisplacement, it applies the speed range, forwards the fix and starts counting
 * from zero. stop() clears the manager's cont flag and drops the manager.
 */
package com.lansalor.client.monitors

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.lansalor.client.BluetoothManager
import com.lansalor.client.BluetoothManagerGPS
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.fragments.PermissionsFragment
import com.lansalor.client.utils.LogManager

class LocationSupplierGPSExternal(locationMonitor: LocationMonitor, private val geofencing: Float = 0f) : LocationSupplier(
  locationMonitor,
  geofencing
), LocationListener {

  /**
   * In m/s, about 1.26 km/h. Slower fixes add no distance and reset the timer, whatever
   * speedMinReq is.
   */
  private val MIN_SPEED_TO_ACCOUNT_FOR_DISTANCE = 0.35

  private var smallestDisplacement = 0f
  private var speedMaxReq = 0f
  private var speedMinReq = 0f
  /**
   * Fixes whose accuracy radius in meters exceeds this are rejected; start() replaces the default
   * with the preference.
   */
  private var accuracyMaxReq = 10f

  /**
   * Timestamp of the previous counted fix, where 0 means there is none yet. stop() clears it, but
   * it leaves distance as it is, so distance carries over into the next start().
   */
  private var ms = 0L
  private var distance = 0f

  private var bluetoothManager: BluetoothManager? = null

  /**
   * The last fix the module reported; the filters below only decide what reaches the monitor.
   */
  private var lastLocation: Location? = null

  fun init() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSExternal", "init", "")
  }

  override fun start() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSExternal", "start", "Geofencing=$geofencing")
    // Are we allowed to fine locate?
    if (!PermissionsFragment.hasPermissions(MainActivity.context!!)) {
      MainActivity.activity!!.startActivity(Intent(MainActivity.activity!!, WelcomeActivity::class.java))
      MainActivity.activity!!.finish()
      return
    }
    // Already started ?
    if (this.bluetoothManager != null) {
      return
    }

    // Read parameters
    val prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
    val distanceMeters = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_interval_key),
      MainActivity.context!!.getString(R.string.pref_recording_interval_default)
    )
    // For example, an interval of 10 with geofencing 50 gives a threshold of 50 m.
    smallestDisplacement = distanceMeters!!.toFloat()
    if (geofencing > 0) {
      // A geofencing distance overrides the recording interval
      smallestDisplacement = geofencing
    }
    val speedKmhMin = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_speed_key),
      MainActivity.context!!.getString(R.string.pref_recording_speed_default)
    )!!
    // Converts km/h to m/s, for example 36 km/h / 3.6 = 10 m/s.
    speedMinReq = speedKmhMin.toFloat() / 3.6f
    val speedKmhMax = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_speedmax_key),
      MainActivity.context!!.getString(R.string.pref_recording_speedmax_default)
    )!!
    speedMaxReq = speedKmhMax.toFloat() / 3.6f
    val accuracyM = prefs.getString(MainActivity.context!!.getString(R.string.pref_recording_accuracy_key),
      MainActivity.context!!.getString(R.string.pref_recording_accuracy_default)
    )!!
    accuracyMaxReq = accuracyM.toFloat()

    // Create the bluetooth manager, it's ourselves that will be called for location update
    bluetoothManager = BluetoothManagerGPS(this)
    // The field is set before start() is called, so the already-started guard and isRunning() see
    // the new manager.
    this.bluetoothManager!!.start()
  }

  override fun stop() {
    LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSExternal", "stop", "")
    // Not started
    if (this.bluetoothManager == null) {
      return
    }
    // Stop
    this.bluetoothManager?.let {
      // Stops the manager through its cont flag. Dropping the reference makes isRunning() return
      // false and lets a later start() build a new manager.
      it.cont = false
      // A later start() counts distance afresh.
      ms = 0L
      this.bluetoothManager = null
    }
    LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSExternal", "start", "Disabled")
  }

  override fun isRunning(): Boolean {
    // Returns false when not started, and otherwise whatever the manager reports.
    return this.bluetoothManager?.isRunning ?: false
  }

  override fun getCurrentLocation(): Location? {
    // Stays null until the first fix that is not at (0,0) arrives.
    return lastLocation
  }

  override fun onLocationChanged(locationRaw: Location?) {
    // Skip null
    if(locationRaw == null) {
      return
    }

    val location = locationRaw
    // Skip Zero
    if(location.latitude == 0.0 && location.longitude == 0.0) {
      LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
        "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Zero's)")
      return
    }
    lastLocation = location

    // Accuracy
    if(location.accuracy > accuracyMaxReq) {
      LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
        "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Too inaccurate)")
      return
    }

    // Min Speed to account distance estimation
    if (location.speed < MIN_SPEED_TO_ACCOUNT_FOR_DISTANCE) {
      LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
        "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Too slow for distance)")
      // Standing still adds no distance, so the next moving fix starts the count afresh.
      ms = 0L
      return
    }

    // Distance is estimated from speed and elapsed time, not from coordinates. deltaS is in
    // milliseconds, e.g. 5 m/s over 2000 ms gives 10000 / 1000 = 10 m. The first accepted fix only
    // stores the timestamp, as does the first fix after one too slow to count.
    val msNow = System.currentTimeMillis();
    if ( ms > 0L) {
      val deltaS = (msNow - ms)
      val deltaM = location.speed * deltaS
      // Worked example with smallestDisplacement 10 and 5 m/s fixes one second apart: the first
      // stores only the time, then distance grows to 5, then 10. The comparison is strict, so 10
      // still waits, and the fix that reaches 15 is forwarded.
      distance = distance + deltaM / 1000
    }
    ms = msNow

    // Geofencing: Use GPS until the geofencing requirement
    if(distance > smallestDisplacement) {
      // Speed requirement
      if (location.speed < speedMinReq) {
        LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
          "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Too slow)")
        return
      }
      if (location.speed > speedMaxReq) {
        LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
          "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Too fast)")
        return
      }
      LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSExternal", "onLocationChanged",
        "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()}")

      // Informs listener
      locationMonitor.informListenersOnLocationChange(this, location)
      // Reset distance
      distance = 0f

    } else {
      LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSExternal", "onLocationChanged",
        "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s Bearing=${location.bearing.toInt()} (Distance $distance < $smallestDisplacement)")
    }
  }

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    // Status changes are only logged and do not affect filtering or the running state.
    LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSExternal", "onStatusChanged", "$provider $status")
  }

  override fun onProviderEnabled(provider: String?) {
    LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSExternal", "onProviderEnabled", "$provider")
  }

  override fun onProviderDisabled(provider: String?) {
    LogManager.log(LogManager.LEVEL.WARNING, "LocationSupplierGPSExternal", "onProviderDisabled", "$provider")
    // Posts the dialog to the UI thread, so it can be shown whichever thread reports the change.
    MainActivity.activity!!.runOnUiThread {
      AlertDialog.Builder(MainActivity.activity!!)
        .setTitle(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_error_title))
        .setMessage(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_disabled_error_message))
        .setPositiveButton(R.string.general_ok) { dialog, which -> }
        .show()
    }
    // The listeners are told at once; the dialog appears later, once the UI thread runs the posted
    // block.
    locationMonitor.informListenersOnLocationError(this)
  }
}
