/*
 * Feeds GPS-style location fixes from Android's LocationManager into a LocationMonitor, passing on
 * only fixes that meet accuracy and speed limits read from shared preferences. start() checks
 * permissions, reads the limits, picks the best enabled provider for fine-accuracy criteria, then
 * registers this object as location listener and a GNSS status callback on the UI thread. stop()
 * undoes both registrations and clears locationManager, whose non-null value is the running flag
 * for isRunning() and the re-entry guard in start(). GNSS first-fix and stop events are reported
 * as status changes, and a disabled provider shows a dialog and reports an error to the monitor.
 */
package com.lansalor.client.monitors

import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

import com.lansalor.client.BluetoothManager
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.fragments.PermissionsFragment
import com.lansalor.client.utils.LogManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest

/**
 * When geofencing is above zero it replaces the preference value as the minimum distance in metres
 * between updates; accuracyMaxReqMultiplier scales the accuracy limit read from preferences.
 */
class LocationSupplierGPSInternal (locationMonitor: LocationMonitor, private val geofencing: Float = 0f, private val accuracyMaxReqMultiplier: Float = 1f): LocationSupplier(locationMonitor, geofencing), LocationListener
{
    private var _listener: LocationMonitor.OnLocationChangeListener? = null
    private var locationManager: LocationManager? = null
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private var isGnssStatusCallbackRegistered = false
    private var bluetoothManager: BluetoothManager? = null
    // Speed limits are held in metres per second, converted in start() from the km/h preference
    // values.
    private var speedMinReq = 0f
    private var speedMaxReq = 0f
    // Metres; 10 applies only until start() overwrites it from preferences.
    private var accuracyMaxReq = 10f
    // Set by start() and not cleared by stop(), so getCurrentLocation still needs locationManager
    // to return anything.
    private var provider: String? = null

    fun init()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "init", "")
    }

    override fun start()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "start", "Geofencing=$geofencing")
        // Not possible to launch location monitoring without permission so checking authorisation
        if (!PermissionsFragment.hasPermissions(MainActivity.context!!))
        {
            // Without permissions the user is sent to WelcomeActivity and this activity finishes;
            // locationManager stays null, so isRunning() remains false.
            MainActivity.activity!!.startActivity(Intent(MainActivity.activity!!, WelcomeActivity::class.java))
            MainActivity.activity!!.finish()
            return
        }

        // Check only when location not initialised or updated
        if (locationManager != null)
            // A non-null locationManager means start() already ran, so a repeated call does
            // nothing until stop() clears it.
            return

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
        // Preferences store this as a string; toFloat throws if the stored text is not a number.
        // For example "50" gives updates only after moving 50 metres.
        var minDistance: Float = sharedPref.getString(MainActivity.context!!.getString(R.string.pref_recording_interval_key), MainActivity.context!!.getString(R.string.pref_recording_interval_default))!!.toFloat()
        if (geofencing>0)
            minDistance=geofencing

        // Calculate min required speed (kmh -> ms)
        speedMinReq = sharedPref.getString(MainActivity.context!!.getString(R.string.pref_recording_speed_key), MainActivity.context!!.getString(R.string.pref_recording_speed_default))!!.toFloat()/3.6f
        // For example a stored "120" gives 120 / 3.6 ≈ 33.3 m/s.
        speedMaxReq = sharedPref.getString(MainActivity.context!!.getString(R.string.pref_recording_speedmax_key), MainActivity.context!!.getString(R.string.pref_recording_speedmax_default))!!.toFloat()/3.6f
        // For example a stored "20" with a multiplier of 1.5 allows fixes reported as accurate to
        // within 30 metres.
        accuracyMaxReq = sharedPref.getString(MainActivity.context!!.getString(R.string.pref_recording_accuracy_key), MainActivity.context!!.getString(R.string.pref_recording_accuracy_default))!!.toFloat()*accuracyMaxReqMultiplier

        // getBestProvider ranks providers against these criteria; when none matches exactly it can
        // still return a weaker enabled provider.
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE
        criteria.bearingAccuracy=Criteria.ACCURACY_HIGH
        criteria.horizontalAccuracy=Criteria.ACCURACY_HIGH
        criteria.verticalAccuracy=Criteria.ACCURACY_HIGH
        criteria.speedAccuracy=Criteria.ACCURACY_HIGH
        criteria.powerRequirement=Criteria.POWER_HIGH
        criteria.isAltitudeRequired=true
        criteria.isCostAllowed=true
        criteria.isBearingRequired=true
        criteria.isSpeedRequired=true

        // Assigned before the checks below so they can use it, which is why each failure path sets
        // it back to null.
        locationManager = MainActivity.activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // locationManager is cleared before each throw, so a later start() tries again.
        if (!locationManager!!.isLocationEnabled) {
            locationManager = null
            throw Exception(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_error_message))
        }

        // enabledOnly is true, so a null result means no enabled provider exists.
        provider = locationManager!!.getBestProvider(criteria, true)

        // Throw if no provider found
        if (provider == null) {
            locationManager = null
            throw Exception(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_error_message))
        }

        // Lists every known provider as a comma-separated string purely for the debug log.
        if (locationManager!!.allProviders.size > 1)
        {
            var s = ""
            locationManager!!.allProviders.forEachIndexed { i: Int, name: String ->
                if (i > 0) s += ","
                s += name
            }
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "start", "Using provider '$provider' of '$s'")
        }
        else
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "start", "Using provider '$provider'")

        // Request location updates on the UI thread
        MainActivity.activity!!.runOnUiThread {
            // The supplier may have been stopped before this runs
            if (locationManager != null)
            {
                // Updates arrive at most every 1000 ms and only after moving minDistance metres;
                // this object is the listener, so stop() must pass the same instance to
                // removeUpdates.
                locationManager?.requestLocationUpdates(provider!!, 1000L, minDistance, this)
                // The boolean result is kept so stop() unregisters the callback only if
                // registration succeeded.
                isGnssStatusCallbackRegistered = locationManager?.registerGnssStatusCallback(gnssStatusCallback)!!
                LogManager.log(LogManager.LEVEL.INFO, "LocationMonitorGPS", "start", "Enabled")
            }
        }
    }

    override fun isRunning(): Boolean
    {
        return (locationManager != null)
    }


    override fun stop()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "stop", "")
        if (locationManager == null)
            return

        // Both removals need the manager reference, so they must happen before locationManager is
        // set to null.
        locationManager?.removeUpdates(this)
        if (isGnssStatusCallbackRegistered)
            locationManager!!.unregisterGnssStatusCallback(gnssStatusCallback)
        // Reset even when nothing was registered, so a later start() begins from a known state.
        isGnssStatusCallbackRegistered = false

        locationManager = null
        LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSInternal", "stop", "Disabled")
    }


    override fun getCurrentLocation(): Location?
    {
        if (provider == null)
            return null

        // Returns the provider's cached last fix without the accuracy and speed filtering applied
        // in onLocationChanged; it may be null or stale.
        return locationManager?.getLastKnownLocation(provider!!)
    }


    private val gnssStatusCallback: GnssStatus.Callback = object : GnssStatus.Callback()
    {
        override fun onStarted()
        {
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "gnssStatusCallback", "Started")
        }

        override fun onStopped()
        {
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "gnssStatusCallback", "Stopped")
            // Loss of the GNSS engine is reported to listeners as status false for this supplier.
            locationMonitor.informListenersOnLocationStatusChange(this@LocationSupplierGPSInternal, false)
        }

        override fun onFirstFix(ttffMillis: Int)
        {
            // ttffMillis is the time to first fix in milliseconds.
            LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSInternal", "gnssStatusCallback", "First fix $ttffMillis")
            // A first fix is reported to listeners as status true for this supplier.
            locationMonitor.informListenersOnLocationStatusChange(this@LocationSupplierGPSInternal, true)
        }

        override fun onSatelliteStatusChanged(status: GnssStatus?)
        {
            LogManager.log(LogManager.LEVEL.TRACE, "LocationSupplierGPSInternal", "gnssStatusCallback", "SatelliteStatusChanged ${status?.satelliteCount}")
        }
    }


    // Checks run in order (accuracy, then minimum speed, then maximum speed) and the first failure
    // only logs and drops the fix. For example, with a 10 m limit a fix of accuracy 12 is dropped
    // as too inaccurate whatever its speed.
    override fun onLocationChanged(locationRaw: Location?)
    {
        if (locationRaw == null)
            return
        var location: Location = locationRaw


        // Validating location meet requirements
        if (location.accuracy > accuracyMaxReq)
            LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "onLocationChanged", "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s  ${location.bearing.toInt()} (Too inaccurate)")
        else
            if (location.speed < speedMinReq)
                LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "onLocationChanged", "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s ${location.bearing.toInt()} (Too slow)")
            else if (location.speed > speedMaxReq)
                LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "onLocationChanged", "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s ${location.bearing.toInt()} (Too fast)")
            else
            {
                // Location validated
                LogManager.log(LogManager.LEVEL.DEBUG, "LocationSupplierGPSInternal", "onLocationChanged", "${location.latitude} x ${location.longitude} Accuracy=${location.accuracy} ${location.speed}m/s ${location.bearing.toInt()}")
                // Only fixes passing all three checks reach the monitor, tagged with this supplier
                // as their source.
                locationMonitor.informListenersOnLocationChange(this, location)
            }
    }

    override fun onStatusChanged(provider: String?, status: Int, bundle: Bundle?)
    {
        // Provider status changes are only logged.
        LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSInternal", "onStatusChanged", "$provider $status")
    }

    override fun onProviderEnabled(provider: String?)
    {
        LogManager.log(LogManager.LEVEL.INFO, "LocationSupplierGPSInternal", "onProviderEnabled", "$provider")
    }

    override fun onProviderDisabled(provider: String?)
    {
        LogManager.log(LogManager.LEVEL.WARNING, "LocationSupplierGPSInternal", "onProviderDisabled", "$provider")

        // Dialogs must be built on the UI thread; the monitor is informed straight away below,
        // without waiting for the user to dismiss the dialog.
        MainActivity.activity!!.runOnUiThread {
            AlertDialog.Builder(MainActivity.activity!!)
                .setTitle(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_error_title))
                .setMessage(MainActivity.activity!!.getString(R.string.locationmonitorgps_initialisation_disabled_error_message))
                .setPositiveButton(R.string.general_ok) { _, _ -> }
                .show()
        }
        // Reports the error for this supplier.
        locationMonitor.informListenersOnLocationError(this)
    }

}
