/*
 * Reacts to shared-preference writes for two keys, camera module and cellular upload, whose
 * dependent preferences must be brought back in line. A module change rebuilds the resolution
 * choices, selects that module's default resolution and calls the resolution preference's change
 * listener itself. A cellular change checks the stored upload size against the minimum and maximum
 * for the current network mode and resets it to the default when outside them. Every notification,
 * matched or not, is then forwarded to Uploader.
 */
package com.lansalor.client.fragments

import android.content.SharedPreferences
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.lansalor.client.R
import com.lansalor.client.Uploader
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.CameraUtility
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL

// Preferences that require schema adjustments to keep them within their
// constraints (updated on change) but without the ability to intercept
// preference change event because it's changed indirectly
class PreferencesFragmentSharedPreferenceChangeListener(private val fragment: PreferencesFragment) : SharedPreferences.OnSharedPreferenceChangeListener {
    private companion object {
        const val TAG = "PreferencesFragment"
    }

    /**
     * Both keys are resolved once at construction; MainActivity.activity must already be set, or
     * the !! throws.
     */
    val keyModule = MainActivity.activity!!.getString(R.string.pref_camera_module_key)
    val keyCellular = MainActivity.activity!!.getString(R.string.pref_upload_cellular_key)

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // A null key matches neither branch and goes straight to the Uploader call below.
        when (key) {
            keyModule -> {
                LogManager.log(LEVEL.DEBUG, TAG, "onSharedPreferenceChangeListener", key.toString())
                // Update resolution preference to match current module
                val cameraModule =
                    sharedPreferences!!.getString(
                        fragment.getString(R.string.pref_camera_module_key),
                        fragment.getString(R.string.pref_camera_module_default)
                    )!!
                        .toInt()
                var resolution =
                    fragment.findPreference<ListPreference>(MainActivity.context!!.getString(R.string.pref_camera_resolution_key))!!
                // Entries are rebuilt before a value is chosen, so the index selected below refers
                // to the new module's list.
                fragment.updateCameraResolutionEntries(resolution, cameraModule)
                // Select the default resolution
                val index = CameraUtility.setDefaultResolution(cameraModule)
                val value =
                    CameraUtility.modules[cameraModule].configurations[index].name
                LogManager.log(
                    LEVEL.INFO,
                    TAG,
                    "onSharedPreferenceChangeListener",
                    "Resolution set to #$index $value"
                )
                // Trigger preference change listener
                resolution.setValueIndex(index)
                // The listener receives the index as a string, so index 2 is passed as "2". Its
                // return value is ignored, so the value set above stays even if the listener would
                // reject it.
                resolution.onPreferenceChangeListener!!.onPreferenceChange(
                    resolution,
                    index.toString()
                )
            }
            keyCellular -> {
                LogManager.log(LEVEL.DEBUG, TAG, "onSharedPreferenceChangeListener", key.toString())
                val cellularKey = fragment.getString(R.string.pref_upload_cellular_key)
                val cellularDefault = fragment.getString(R.string.pref_upload_cellular_default)
                // toBoolean on the default string yields true only for "true" in any letter case;
                // any other text means false.
                val cellularAllowed =
                    sharedPreferences!!.getBoolean(cellularKey, cellularDefault.toBoolean())
                val minKey: Int
                val maxKey: Int
                // Cellular allowed selects the cellular bounds, otherwise the Wi-Fi bounds apply.
                if (cellularAllowed) {
                    minKey = R.string.pref_upload_size_min_cellular
                    maxKey = R.string.pref_upload_size_max_cellular
                } else {
                    minKey = R.string.pref_upload_size_min_wifi
                    maxKey = R.string.pref_upload_size_max_wifi
                }
                val minValue = fragment.getString(minKey).toInt()
                val maxValue = fragment.getString(maxKey).toInt()
                // The size is parsed as Long and compared against the Int bounds; a non-numeric
                // stored value throws.
                val size =
                    sharedPreferences.getString(
                        fragment.getString(R.string.pref_upload_size_key),
                        fragment.getString(R.string.pref_upload_size_default)
                    )!!
                        .toLong()
                // Bounds are inclusive: with bounds 10 and 100, sizes 10 and 100 are kept and 150
                // is reset.
                if (size < minValue || size > maxValue) {
                    val sizePreference =
                        fragment.findPreference<Preference>(fragment.getString(R.string.pref_upload_size_key)) as EditTextPreference?
                    val newValue = fragment.getString(R.string.pref_upload_size_default)
                    // Setting text stores the value; the change listener is then called explicitly
                    // with the same string, and its result is ignored.
                    sizePreference!!.text = newValue
                    sizePreference.onPreferenceChangeListener!!.onPreferenceChange(
                        sizePreference,
                        newValue
                    )
                    // runOnUiThread runs the toast at once when already on the UI thread and
                    // queues it otherwise.
                    MainActivity.activity!!.runOnUiThread {
                        Toast.makeText(
                            fragment.requireContext(),
                            fragment.getString(R.string.pref_upload_size_adjusted, newValue),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Called after either branch, so any adjusted value is already stored when Uploader reads
        // it.
        Uploader.onSharedPreferenceChangeListener(sharedPreferences, key)
    }
}
