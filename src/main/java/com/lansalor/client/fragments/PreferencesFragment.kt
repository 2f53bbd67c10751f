/*
 * Builds the settings screen from the preferences XML resource, fills the list choices (camera
 * modules, resolutions, modes, paired Bluetooth devices and fixed option pairs) and attaches
 * listeners to each preference. onCreatePreferences binds the preferences one by one. Each bind
 * calls the shared change listener once with the stored or default value, so summaries start
 * filled. The isOnCreatePreferencesFinished flag keeps range checks and dialogs off during that
 * first pass and turns them on for user edits, where out-of-range or non-numeric input is refused
 * with a dialog. onViewCreated records the voice-notes and background switches, and handleBack
 * compares them on leaving to ask for microphone access or to show a notice about background
 * recording.
 */
package com.lansalor.client.fragments

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.lansalor.client.AuthManager
import com.lansalor.client.BluetoothManager
import com.lansalor.client.BuildConfig
import com.lansalor.client.DataManager
import com.lansalor.client.R
import com.lansalor.client.RecordingRulesManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.model.app.CameraModule
import com.lansalor.client.utils.CameraUtility
import com.lansalor.client.utils.LogManager
import java.lang.reflect.Field
import kotlin.math.max
import kotlin.math.min

/**
 * All reads and writes go to the app's default SharedPreferences. MainActivity.context must
 * already be set when the fragment is constructed, because the field initializers below
 * dereference it with !!.
 */
class PreferencesFragment : PreferenceFragmentCompat()
{
    /**
     * Build-time flag; when true, onCreatePreferences hides the background-recording preference.
     */
    private val PLAYSTORE_RESTRICTIONS:Boolean = BuildConfig.PLAYSTORE_RESTRICTIONS

    /**
     * This is the same default preferences file the Preference widgets save to. Values read from
     * it, such as the stored speed limits used in the cross-checks, are what the user last saved
     * and not a pending edit.
     */
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)

    /**
     * Snapshots of the two switches taken in onViewCreated. handleBack compares them with the
     * current values to detect a false-to-true change made during this visit. Turning a switch on
     * and off again within one visit counts as no change.
     */
    var isVoiceNotesEnabledOnCreation = false
    var isBackgroundEnabledOnCreation = false

    /**
     * Stays false while onCreatePreferences binds preferences, so the forced first
     * onPreferenceChange calls only set summaries and skip the range checks and dialogs. It is set
     * true as the last step of onCreatePreferences.
     */
    var isOnCreatePreferencesFinished = false

    /**
     * Sets up the toolbar, takes the switch snapshots and registers the preference listener.
     * onDestroyView removes that listener, so the two calls bracket the view's lifetime.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "onViewCreated", "")

        with(requireActivity())
        {
            // Change status bar color to transparent
            window.statusBarColor = Color.TRANSPARENT
        }

        // The fragment layout must contain a Toolbar with the id preferences_toolbar.
        val toolbar = view.findViewById<Toolbar>(R.id.preferences_toolbar)
        toolbar.title = requireContext().getString(R.string.preferences_toolbar_title)

        // Set icons
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(it: View) {
                LogManager.log(LogManager.LEVEL.DEBUG,"PreferencesFragment", "onViewCreated", "toolbar.setNavigationOnClickListener")
                // MainActivity.onBackPressed runs handleBack once, as system Back does, and goes
                // back only when it returns true.
                requireActivity().onBackPressed()
            }
        })

        // The snapshot is taken when the view is created, not when the preferences are created, so
        // whatever is stored at this moment is the starting point for handleBack's comparison.
        isVoiceNotesEnabledOnCreation = sharedPreferences.getBoolean(MainActivity.context!!.getString(R.string.pref_recording_voicenotes_key), false)
        isBackgroundEnabledOnCreation = sharedPreferences.getBoolean(MainActivity.context!!.getString(R.string.pref_recording_background_key), false)

        // SharedPreferences keeps its listeners only through weak references, so the
        // sharedPreferenceChangeListener field is what keeps this registration alive while the
        // fragment exists.
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)
    }

    /**
     * Returns whether the caller may go back, and acts only on a switch turned on during this
     * visit. If voice notes went from false to true while RECORD_AUDIO is not granted, it opens
     * WelcomeActivity, finishes this activity and returns false. If background recording went from
     * false to true, it only shows a dialog and still returns true. Example: voice notes false at
     * creation and true now, with the permission denied, leads to WelcomeActivity and a false
     * result.
     */
    fun handleBack(): Boolean
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "handleBack", "")

        // Check if Voice Notes was enabled
        val isVoiceNotesEnabledOnDestroy = sharedPreferences.getBoolean(
            MainActivity.context!!.getString(R.string.pref_recording_voicenotes_key), false)

        val isBackgroundEnabledOnDestroy = sharedPreferences.getBoolean(
            MainActivity.context!!.getString(R.string.pref_recording_background_key), false)

        // If enabled in this Preferences session...
        if(!isVoiceNotesEnabledOnCreation && isVoiceNotesEnabledOnDestroy)
        {
            // ...check if permission is granted
            if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                LogManager.log(LogManager.LEVEL.WARNING, "PreferencesFragment", "handleBack", "Voice notes enabled and no permission yet")
                // WelcomeActivity is started before this activity is finished, so there is a
                // screen to land on. The false result stops the back navigation because the
                // activity is already closing.
                startActivity(Intent(requireActivity(), WelcomeActivity::class.java))
                requireActivity().finish()
                return false
            }
        }

        if(!isBackgroundEnabledOnCreation && isBackgroundEnabledOnDestroy)
        {
            // The dialog does not hold up the result: true is returned right after show(). The
            // dialog is built on MainActivity.context, not on this fragment's context.
            AlertDialog.Builder(MainActivity.context!!)
                .setTitle(MainActivity.context!!.getString(R.string.preferences_background_title))
                .setMessage(MainActivity.context!!.getString(R.string.preferences_background_message))
                .setPositiveButton(R.string.general_ok) { _, _ -> }
                .show()
        }

        return true
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "onDestroyView", "")

        // Pairs with the register call in onViewCreated. Without it the listener would keep
        // receiving changes after the view is gone.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)
    }

    /**
     * Although it is declared below onViewCreated, this initializer runs during construction,
     * before any lifecycle callback uses the field. The listener is handed this fragment instance.
     */
    private val sharedPreferenceChangeListener = PreferencesFragmentSharedPreferenceChangeListener(this)

    private val onSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener
    {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
        {
            LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "onSharedPreferenceChanged", key.toString())
        }
    }

    private val clickedPreference: Preference.OnPreferenceClickListener = object : Preference.OnPreferenceClickListener
    {
        override fun onPreferenceClick(preference: Preference): Boolean
        {
            LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "OnPreferenceClickListener", preference?.key.toString())
            return false
        }
    }

    /**
     * Shared OnPreferenceChangeListener for every preference bound through bindPreferenceOnChange,
     * and also called directly during binding. Returning false refuses the new value, so the
     * Preference library does not store it; returning true lets it be saved. It works in two
     * stages: range checks, only after initialization, then summary updates, always.
     */
    private val changedPreferenceValue = object : Preference.OnPreferenceChangeListener
    {
        override fun onPreferenceChange(preferenceRaw: Preference, value: Any?): Boolean
        {
            if(preferenceRaw == null)
            {
                return false
            }

            val preference = preferenceRaw
            // User edits are logged at INFO level and the initialization pass at DEBUG level.
            if(isOnCreatePreferencesFinished)
            {
                LogManager.log(LogManager.LEVEL.INFO, "PreferencesFragment", "OnPreferenceChangeListener", preference.key.toString())
            }
            else
            {
                LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "OnPreferenceChangeListener", preference.key.toString())
            }

            // If preferences are finished initializing...
            if(isOnCreatePreferencesFinished)
            {
                // Validate all numeric values

                // Upload size
                if (preference.key == getString(R.string.pref_upload_size_key))
                {
                    // The upload size limits follow the cellular setting as currently stored. The
                    // fallback for that switch is a string resource converted to Boolean.
                    val isCellular = sharedPreferences.getBoolean(getString(R.string.pref_upload_cellular_key), getString(R.string.pref_upload_cellular_default).toBoolean())

                    // With cellular allowed, the _cellular min and max resources bound the value;
                    // otherwise the _wifi ones do. Example: with the stored flag false and
                    // hypothetical wifi bounds of 1 and 100, an entry of 150 shows the dialog and
                    // returns false.
                    val minKey = if(isCellular) R.string.pref_upload_size_min_cellular else R.string.pref_upload_size_min_wifi
                    val maxKey = if(isCellular) R.string.pref_upload_size_max_cellular else R.string.pref_upload_size_max_wifi
                    val valueMin = getString(minKey).toInt()
                    val valueMax = getString(maxKey).toInt()

                    // Empty or non-numeric input is refused like a value out of range.
                    val valueNew = value.toString().toIntOrNull()

                    // Bounds are inclusive, so valueMin and valueMax themselves are accepted.
                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        // The message string takes the two bounds as format arguments, so the
                        // dialog shows the allowed range. The OK button only closes it.
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_upload_size_title))
                            .setMessage(getString(R.string.pref_upload_size_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        // Returning false keeps the old value stored and skips the summary code
                        // below, so the summary stays unchanged.
                        return false
                    }
                }
                // Recording interval
                else if (preference.key == getString(R.string.pref_recording_interval_key))
                {
                    // Fixed bounds from string resources. toInt throws if a resource is not an
                    // integer string.
                    val valueMin = getString(R.string.pref_recording_interval_min).toInt()
                    val valueMax = getString(R.string.pref_recording_interval_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_interval_title))
                            .setMessage(getString(R.string.pref_recording_interval_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // GPS speed minimum
                else if (preference.key == getString(R.string.pref_recording_speed_key))
                {
                    val valueMin = getString(R.string.pref_recording_speed_min).toInt()
                    // The minimum speed may not exceed the stored maximum speed, so its upper
                    // bound is the smaller of the stored maximum and the resource maximum.
                    // Example: stored maximum 80 and resource maximum 120 give valueMax 80, so 90
                    // is refused.
                    val speedMax = sharedPreferences.getString(getString(R.string.pref_recording_speedmax_key),getString(R.string.pref_recording_speedmax_default))!!.toInt()
                    val valueMax = min(speedMax, getString(R.string.pref_recording_speed_max).toInt())

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_speed_title))
                            .setMessage(getString(R.string.pref_recording_speed_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // GPS speed maximum
                else if (preference.key == getString(R.string.pref_recording_speedmax_key))
                {
                    // Mirror of the check above: the maximum speed may not go below the stored
                    // minimum speed, so its lower bound is the larger of the two. Example: stored
                    // minimum 30 and resource minimum 10 give valueMin 30, so 20 is refused.
                    // Together the two checks keep minimum ≤ maximum.
                    val speedMin = sharedPreferences.getString(getString(R.string.pref_recording_speed_key),getString(R.string.pref_recording_speed_default))!!.toInt()
                    val valueMin = max(speedMin, getString(R.string.pref_recording_speedmax_min).toInt())
                    val valueMax = getString(R.string.pref_recording_speedmax_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_speedmax_title))
                            .setMessage(getString(R.string.pref_recording_speedmax_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // GPS accuracy
                else if (preference.key == getString(R.string.pref_recording_accuracy_key))
                {
                    // Same inclusive range test with fixed resource bounds.
                    val valueMin = getString(R.string.pref_recording_accuracy_min).toInt()
                    val valueMax = getString(R.string.pref_recording_accuracy_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_accuracy_title))
                            .setMessage(getString(R.string.pref_recording_accuracy_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // Orientation correction interval
                else if (preference.key == getString(R.string.pref_recording_orientationcorrection_key))
                {
                    // This field accepts a minus sign (see the signed input type in
                    // onCreatePreferences), so toIntOrNull can produce a negative number, which
                    // this range check then judges.
                    val valueMin = getString(R.string.pref_recording_orientationcorrection_min).toInt()
                    val valueMax = getString(R.string.pref_recording_orientationcorrection_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_orientationcorrection_title))
                            .setMessage(getString(R.string.pref_recording_orientationcorrection_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // Storage limit
                else if (preference.key == getString(R.string.pref_recording_storage_key))
                {
                    // Fixed resource bounds; a non-numeric entry is refused like one out of range.
                    val valueMin = getString(R.string.pref_recording_storage_min).toInt()
                    val valueMax = getString(R.string.pref_recording_storage_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_storage_title))
                            .setMessage(getString(R.string.pref_recording_storage_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // Autostop interval
                else if (preference.key == getString(R.string.pref_recording_autostop_key))
                {
                    // Same inclusive test for the autostop interval.
                    val valueMin = getString(R.string.pref_recording_autostop_min).toInt()
                    val valueMax = getString(R.string.pref_recording_autostop_max).toInt()

                    val valueNew = value.toString().toIntOrNull()

                    if (valueNew == null || valueNew < valueMin || valueNew > valueMax)
                    {
                        AlertDialog.Builder(MainActivity.context!!)
                            .setTitle(getString(R.string.pref_recording_autostop_title))
                            .setMessage(getString(R.string.pref_recording_autostop_message, valueMin, valueMax))
                            .setPositiveButton(R.string.general_ok) { _, _ -> }
                            .show()

                        return false
                    }
                }
                // Voice Notes -- check if speech recognizer is available
                else if (preference.key == getString(R.string.pref_recording_voicenotes_key))
                {
                    // The voice-notes value arrives as a Boolean; the cast would throw for any
                    // other type.
                    val valueNew = value as Boolean

                    // Only switching on is checked; switching off is always accepted.
                    if(valueNew)
                    {
                        // Enabling is refused when the device offers no speech recognition
                        // service, so the switch stays off. Microphone permission is not checked
                        // here but later, in handleBack.
                        if (!SpeechRecognizer.isRecognitionAvailable(MainActivity.context!!))
                        {
                            AlertDialog.Builder(MainActivity.context!!)
                                .setTitle(getString(R.string.pref_recording_voicenotes_title))
                                .setMessage(getString(R.string.pref_recording_voicenotes_message))
                                .setPositiveButton(R.string.general_ok) { _, _ -> }
                                .show()

                            return false
                        }
                    }
                }
            }

            // The summary updates run both for user edits and for the forced call from
            // bindPreferenceOnChange, so the screen opens with each stored choice shown.
            if (preference.key == getString(R.string.pref_camera_module_key))
            {
                // The stored value is the module's position in CameraUtility.modules, as a string,
                // as set up in onCreatePreferences. For example, "1" shows the name of the second
                // module.
                val index: Int = (value as String).toInt()
                val module: CameraModule = CameraUtility.modules[index] as CameraModule

                // Set summary to the "friendly" name (and not the technical camera ID)
                preference.summary = module.name
            }
            else if (preference.key == getString(R.string.pref_camera_resolution_key))
            {
                // Resolution indexes are relative to the module saved in preferences, so the
                // stored module index is read first. The same resolution value names a different
                // configuration under another module.
                val cameraModuleIndex = sharedPreferences.getString(getString(R.string.pref_camera_module_key), getString(R.string.pref_camera_module_default))!!.toInt()

                val cameraModule = CameraUtility.modules[cameraModuleIndex] as CameraModule

                // Example: value "0" with stored module 2 shows the name of configurations[0] of
                // module 2.
                val resolutionIndex = (value as String).toInt()
                val resolution = cameraModule.configurations[resolutionIndex]

                // Set summary to the "friendly" name (and not the technical resolution ID)
                preference.summary = resolution.name
            }
            else if (preference.key == getString(R.string.pref_camera_mode_key))
            {
                // Values "0" and "1" are positions in the entries array built in
                // onCreatePreferences, so the entries must keep the same order as the values.
                val cameraModeIndex = (value as String).toInt()

                // Set summary to the "friendly" name (and not the technical camera mode ID)
                preference.summary = (preference as ListPreference).entries[cameraModeIndex]
            }
            else if (preference.key == getString(R.string.pref_recording_gps_module_key))
            {
                // Set summary to the name of the Bluetooth device
                preference.summary = value as String
            }
            else if (preference.key != getString(R.string.pref_recording_voicenotes_key) &&
                     preference.key != getString(R.string.pref_upload_cellular_key))
            {
                // Voice notes and upload-on-cellular are kept out of this branch because their
                // values are Booleans, which the String cast in the last branch would reject. Here
                // the two fixed lists map their ids to labels.
                if (preference.key == getString(R.string.pref_upload_environment_key))
                {
                    // Only the ids "0" and "1" have labels. Any other value shows "?" and logs a
                    // warning instead of failing.
                    if ("0" == value)
                        preference.summary = getString(R.string.pref_upload_environment_value_0)
                    else if ("1" == value)
                        preference.summary = getString(R.string.pref_upload_environment_value_1)
                    else
                    {
                        LogManager.log(LogManager.LEVEL.WARNING, "PreferencesFragment", "onSharedPreferenceChangeListener", "No value implemented for environment value $value")
                        preference.summary = "?"
                    }
                }
                else if (preference.key == getString(R.string.pref_recording_autostart_gps_key))
                {
                    if ("0" == value)
                        preference.summary = getString(R.string.pref_recording_autostart_gps_value_0)
                    else if ("1" == value)
                        preference.summary = getString(R.string.pref_recording_autostart_gps_value_1)
                    else
                    {
                        LogManager.log(LogManager.LEVEL.WARNING, "PreferencesFragment", "onSharedPreferenceChangeListener", "No value implemented for recording_autostart_gps value $value")
                        preference.summary = "?"
                    }
                }
                else if (preference.key == getString(R.string.pref_logging_persist_key))
                {
                    // Applies the persistence setting to LogManager at once, also during the
                    // initialization pass, so logging follows the stored value as soon as the
                    // screen is built. No summary is set for this preference.
                    val valuePersist = value as Boolean
                    LogManager.persist = valuePersist
                }
                else if (preference.key == getString(R.string.pref_logging_filter_key))
                {
                    // An empty filter string shows "-". The same string, empty or not, is passed
                    // to LogManager.set.
                    val filtersConcatenated = value as String

                    if (filtersConcatenated.isEmpty())
                        preference.summary = "-"
                    else
                        preference.summary = filtersConcatenated

                    LogManager.set(filtersConcatenated)
                }
                else
                {
                    // Fallback for the remaining text-valued preferences: the summary shows the
                    // raw value, or "-" when it is empty.
                    if ((value as String).isEmpty())
                        preference.summary = "-"  // "set" or "not set"
                    else
                        preference.summary = value
                }
            }

            return true
        }
    }

    /**
     * Flips the visibility of the given group. The button argument is only printed to standard
     * output.
     */
    internal fun togglePreferenceGroup(button: Preference, category: PreferenceGroup?)
    {
        println("togglePreferenceGroup, $button, $category")
        category?.isVisible = !category!!.isVisible
    }

    /**
     * Inflates R.xml.preferences, then for each preference stores a fallback in its extras under
     * "default", fills the list entries where needed and binds the listeners. Each bind replays
     * the stored value through changedPreferenceValue at once, so list entries must be set before
     * the bind for their summaries to resolve. The flag set at the end turns validation on.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "onCreatePreferences", "")

        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Update preferences:
        // - set summaries (names) based on selected IDs
        // - bind click or value change listeners

        var summary = MainActivity.context!!.resources.getString(R.string.app_name) + " "

        var p: Preference?

        // Get from Android app manifest the version name
        try
        {
            // The version name comes from the installed package info. If the lookup fails, the
            // summary carries the exception message in parentheses instead.
            val packageInfo = MainActivity.context!!.packageManager.getPackageInfo(MainActivity.context!!.packageName, 0)
            val versionName = packageInfo.versionName

            // Set summary
            summary += versionName
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            summary += " (${e.message})"
        }

        p = findPreference(getString(R.string.pref_application_application_version_key))
        p?.summary = summary

        // Reflects over the public fields of Build.VERSION_CODES; getInt(null) reads each static
        // int value.
        val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
        // The code name is the field that holds this SDK level; fields are in no fixed order.
        val codeName = fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == Build.VERSION.SDK_INT }?.name

        // If no field matches SDK_INT, codeName is null and %s prints "null" in its place.
        val androidVersion = String.format("Android %s (version %s, code %d)", codeName, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

        p = findPreference(getString(R.string.pref_application_android_version_key))
        p?.summary = androidVersion

        // Brand and model joined by a space.
        val deviceName = String.format("%s %s", Build.BRAND, Build.MODEL)

        p = findPreference(getString(R.string.pref_application_devicename_key))
        p?.summary = deviceName

        p = findPreference(getString(R.string.pref_application_instanceid_key))
        p?.summary = DataManager.instanceId


        // Each preference's extras carry its fallback under "default". bindPreferenceOnChange
        // reads it when nothing is stored under the key.
        var listPreference: ListPreference? = findPreference<ListPreference>(getString(R.string.pref_camera_module_key))
        val extrasCameraModule: Bundle? = listPreference?.extras

        if(extrasCameraModule != null)
        {
            extrasCameraModule!!.putString("default", MainActivity.context!!.getString(R.string.pref_camera_module_default))
        }

        val modules = CameraUtility.modules

        val entries = arrayOfNulls<CharSequence>(modules.size)
        val entryValues = arrayOfNulls<CharSequence>(modules.size)

        // Entries are the module names and values are their positions as strings. For example,
        // modules [A, B] give entries [A, B] and values ["0", "1"]. The stored module setting is
        // therefore a position, which changedPreferenceValue and updateCameraResolutionEntries use
        // as an index.
        for (index in modules.indices)
        {
            entries[index] = (modules[index] as CameraModule).name   // "friendly" name
            entryValues[index] = index.toString()   // index (=ID)
        }

        listPreference?.entries = entries
        listPreference?.entryValues = entryValues

        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)


        // Camera mode
        listPreference =
            findPreference<ListPreference>(getString(R.string.pref_camera_mode_key))
        val extrasCameraMode = listPreference?.extras

        if(extrasCameraMode != null)
        {
            extrasCameraMode!!.putString("default", MainActivity.context!!.getString(R.string.pref_camera_mode_default))
        }

        // Two fixed modes whose values are their positions, "0" and "1". The change listener looks
        // up the label by that position.
        val cameraModes = arrayOfNulls<CharSequence>(2).apply {
            this[0] = getString(R.string.pref_camera_mode_value_maxquality)
            this[1] = getString(R.string.pref_camera_mode_value_minlatency)
        }

        val cameraModeValues = arrayOfNulls<CharSequence>(cameraModes.size).apply {
            for(cameraModeIndex in this.indices)
            {
                this[cameraModeIndex] = cameraModeIndex.toString()
            }
        }

        listPreference?.entries = cameraModes
        listPreference?.entryValues = cameraModeValues

        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)


        // Camera resolution
        listPreference =
            findPreference<ListPreference>(getString(R.string.pref_camera_resolution_key))
        val extrasCameraResolution = listPreference?.extras

        if(extrasCameraResolution != null)
        {
            extrasCameraResolution!!.putString("default", MainActivity.context!!.getString(R.string.pref_camera_resolution_default))
        }

        // Update the camera resolution options based on the selected camera module
        val cameraModuleIndex = sharedPreferences.getString(getString(R.string.pref_camera_module_key), getString(R.string.pref_camera_module_default))!!.toInt()
        // Entries are filled for the module currently stored, before binding, so the forced change
        // call that follows can resolve the stored resolution index against that module's
        // configurations.
        updateCameraResolutionEntries(listPreference, cameraModuleIndex)

        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)


        // Recording interval
        p = findPreference(getString(R.string.pref_recording_interval_key))

        var extras: Bundle?  = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_interval_default))
        }

        // TYPE_CLASS_NUMBER limits the field to a numeric keyboard; the allowed range is enforced
        // in changedPreferenceValue.
        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)

        // GPS minimum speed
        p = findPreference(getString(R.string.pref_recording_speed_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_speed_default))
        }

        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)

        // GPS maximum speed
        p = findPreference(getString(R.string.pref_recording_speedmax_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_speedmax_default))
        }

        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)

        // GPS module
        listPreference =
            findPreference<ListPreference>(getString(R.string.pref_recording_gps_module_key))
        val extrasGpsModule = listPreference?.extras

        if(extrasGpsModule != null)
        {
            extrasGpsModule!!.putString("default", MainActivity.context!!.getString(R.string.pref_recording_gps_module_default))
        }

        // The first entry is the default label and the rest are paired device names. Entries and
        // values share one array, so the stored value is the visible text. Example: paired devices
        // [X, Y] give [default label, X, Y].
        val gpsModules = BluetoothManager.pairedDevicesNames
        val gpsModuleNames = arrayOfNulls<CharSequence>(gpsModules.size + 1).apply {
            this[0] = MainActivity.context!!.getString(R.string.pref_recording_gps_module_default)
            for(i in gpsModules.indices)
            {
                this[i + 1] = gpsModules[i]
            }
        }

        listPreference?.entries = gpsModuleNames
        listPreference?.entryValues = gpsModuleNames

        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)

        // Accuracy
        p = findPreference(getString(R.string.pref_recording_accuracy_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_accuracy_default))
        }

        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)

        // Orientation correction interval
        p = findPreference(getString(R.string.pref_recording_orientationcorrection_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_orientationcorrection_default))
        }

        // The signed flag lets the user type a minus sign for this interval, unlike the other
        // numeric fields.
        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)

        // Storage limit
        p = findPreference(getString(R.string.pref_recording_storage_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_storage_default))
        }

        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)

        // Autostart on GPS
        listPreference = findPreference<ListPreference>(getString(R.string.pref_recording_autostart_gps_key))
        val extrasAutostartGps = listPreference?.extras

        if(extrasAutostartGps != null)
        {
            extrasAutostartGps!!.putString("default", MainActivity.context!!.getString(R.string.pref_recording_autostart_gps_default))
        }

        val autostartModes = arrayOfNulls<CharSequence>(2).apply {
            this[0] = MainActivity.context!!.getString(R.string.pref_recording_autostart_gps_value_0)
            this[1] = MainActivity.context!!.getString(R.string.pref_recording_autostart_gps_value_1)
        }
        val autostartModesIds = arrayOfNulls<CharSequence>(autostartModes.size).apply {
            for (i in indices) {
                this[i] = i.toString()
            }
        }

        listPreference?.entries = autostartModes
        listPreference?.entryValues = autostartModesIds

        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)

        // When the build flag is set, the background-recording preference is only hidden; it is
        // not bound here.
        if (PLAYSTORE_RESTRICTIONS)
        {
            // Hide background recording preference
            p = findPreference(getString(R.string.pref_recording_background_key))
            p?.isVisible = false
        }

        // Autostop interval
        p = findPreference(getString(R.string.pref_recording_autostop_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_recording_autostop_default))
        }

        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)


        // Voice Notes -- yes/no only

        p = findPreference(getString(R.string.pref_recording_voicenotes_key))

        extras = p?.extras

        if(extras != null)
        {
            // Boolean fallback for a two-state preference. putBoolean here pairs with the
            // getBoolean read in the SwitchPreference branch of bindPreferenceOnChange.
            extras!!.putBoolean("default", MainActivity.context!!.getString(R.string.pref_recording_voicenotes_default).toBoolean())
        }

        bindPreferenceOnChange(p, NO_INPUTTYPE_SPEC)


        // Account
        p = findPreference(getString(R.string.pref_upload_account_key))

        extras = p?.extras

        if(extras != null)
        {
            // Empty fallback; the account summary is taken from AuthManager, not from a stored
            // string.
            extras.putString("default", "")
        }

        // Click binding rather than change binding: dismissedClickedPreference sets the summary
        // once now.
        bindPreferenceOnClick(p)

        // Advanced settings
        val advancedSettings = findPreference<CheckBoxPreference>(getString(R.string.pref_upload_advanced_key))

        // This key matches neither branch of bindPreferenceOnClick, so it only gets the click
        // listener and a warning is logged.
        bindPreferenceOnClick(advancedSettings)


        // Allow upload on cellular
        p = findPreference(getString(R.string.pref_upload_cellular_key))

        extras = p?.extras

        if(extras != null)
        {
            extras!!.putBoolean("default", MainActivity.context!!.getString(R.string.pref_upload_cellular_default).toBoolean())
        }

        // Boolean-valued, so the summary stage of changedPreferenceValue skips this key.
        bindPreferenceOnChange(p, NO_INPUTTYPE_SPEC)


        // Maximum upload size
        p = findPreference(getString(R.string.pref_upload_size_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_upload_size_default))
        }

        // The range for this field depends on the cellular switch bound just above.
        bindPreferenceOnChange(p, InputType.TYPE_CLASS_NUMBER)


        // Preferred upload environment
        listPreference = findPreference<ListPreference>(getString(R.string.pref_upload_environment_key))
        val extrasEnvironment = listPreference?.extras

        if(extrasEnvironment != null)
        {
            extrasEnvironment!!.putString("default", MainActivity.context!!.getString(R.string.pref_upload_environment_default))
        }

        val uploadEnvironments = arrayOfNulls<CharSequence>(2).apply {
            this[0] = MainActivity.context!!.getString(R.string.pref_upload_environment_value_0)
            this[1] = MainActivity.context!!.getString(R.string.pref_upload_environment_value_1)
        }
        val uploadEnvironmentsIds = arrayOfNulls<CharSequence>(uploadEnvironments.size).apply {
            for (i in indices) {
                this[i] = i.toString()
            }
        }

        listPreference?.entries = uploadEnvironments
        listPreference?.entryValues = uploadEnvironmentsIds

        // Values "0" and "1" must match the ids handled in the environment branch of
        // changedPreferenceValue.
        bindPreferenceOnChange(listPreference, NO_INPUTTYPE_SPEC)


        // Recording geofences
        p = findPreference(getString(R.string.pref_geofences_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_geofences_default))
        }

        // The summary comes from RecordingRulesManager through dismissedClickedPreference.
        bindPreferenceOnClick(p)


        // Log filters
        p = findPreference(getString(R.string.pref_logging_filter_key))

        extras = p?.extras

        if(extras != null)
        {
            extras.putString("default", MainActivity.context!!.getString(R.string.pref_logging_filter_default))
        }

        // Plain text input. The value is passed to LogManager.set during binding and after each
        // edit.
        bindPreferenceOnChange(p, InputType.TYPE_CLASS_TEXT)


        p = findPreference(getString(R.string.pref_logging_persist_key))

        extras = p?.extras

        if(extras != null)
        {
            extras!!.putBoolean("default", MainActivity.context!!.getString(R.string.pref_logging_persist_default).toBoolean())
        }

        bindPreferenceOnChange(p, NO_INPUTTYPE_SPEC)


        // Must stay the last step: a bind after this line would have its first replay validated
        // and could show dialogs.
        isOnCreatePreferencesFinished = true
    }

    /**
     * Sets a click listener and then fills the first summary. Only the account and geofences keys
     * have a summary source; any other key logs a warning.
     */
    private fun bindPreferenceOnClick(preference: Preference?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "bindPreferenceOnClick", preference?.key.toString())

        // Each preference gets a new listener object that is handed this fragment.
        preference?.onPreferenceClickListener = PreferencesFragmentPreferenceClickListener(this)

        // First time: set default summary, depending on the source of the preference
        if (preference?.key == getString(R.string.pref_upload_account_key))
        {
            dismissedClickedPreference(preference)
        }
        else if (preference?.key == getString(R.string.pref_geofences_key))
        {
            dismissedClickedPreference(preference)
        }
        else
        {
            LogManager.log(LogManager.LEVEL.WARNING, "PreferencesFragment", "bindPreferenceOnClick", "Not implemented for ${preference?.key}")
        }
    }

    // Updates summary after clicking (and taking an action) in the Preference (e.g. the Account preference)
    internal fun dismissedClickedPreference(preference: Preference?)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "dismissedClickedPreference", preference?.key.toString())

        if (preference?.key == getString(R.string.pref_upload_account_key))
        {
            // Shows the username, or "-" when there is no account or the username is empty.
            val account = AuthManager.account
            var summary: String = account?.username ?: ""
            if (!summary.isNullOrEmpty())
            {
                preference.summary = summary
            }
            else
            {
                preference.summary = "-"
            }
        }
        else if (preference?.key == getString(R.string.pref_geofences_key))
        {
            // The geofence summary is rebuilt from RecordingRulesManager each time this runs.
            preference.summary = RecordingRulesManager.getRulesSummary()
        }
        else
        {
            LogManager.log(LogManager.LEVEL.WARNING, "PreferencesFragment", "bindPreferenceOnClick", "Not implemented for ${preference?.key}")
        }
    }

    /**
     * Sentinel passed to bindPreferenceOnChange, meaning no input type is to be applied.
     */
    val NO_INPUTTYPE_SPEC = -1

    // For EditTextPreference, EditText style depends to the value of `inputType`
    private fun bindPreferenceOnChange(preference: Preference?, inputType: Int)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "bindPreferenceOnChange", preference?.key.toString())

        // Attaches the shared listener first, then replays the current value through it once, so
        // the summary reflects what is stored.
        preference?.onPreferenceChangeListener = changedPreferenceValue

        // Force a trigger to call the onPreferenceChange, on initialization
        if(preference is SwitchPreference)
        {
            // SwitchPreference values are read as Boolean, with the Boolean stored in extras as
            // fallback. Every other kind is read as a String, with the extras string as fallback.
            // The replay's return value is ignored.
            val valueDef = preference!!.extras?.getBoolean("default")!!
            val value = sharedPreferences.getBoolean(preference!!.key, valueDef)

            changedPreferenceValue.onPreferenceChange(preference, value)
        }
        else
        {
            val valueDef = preference?.extras?.getString("default")
            val value = sharedPreferences.getString(preference?.key, valueDef)

            changedPreferenceValue.onPreferenceChange(preference!!, value)
        }

        // The input type is applied only to an EditTextPreference, through a binder set on the
        // preference to bind its edit dialog's EditText.
        if (preference is EditTextPreference && inputType != NO_INPUTTYPE_SPEC)
        {
            preference.setOnBindEditTextListener(PreferencesFragmentInputTypeBinder(inputType))
        }
    }

    /**
     * Replaces the list's entries with the configuration names of the module at cameraModuleIndex,
     * and its values with their positions as strings. For example, configurations [P, Q, R] give
     * values ["0", "1", "2"]. The stored resolution value is not changed here.
     */
    internal fun updateCameraResolutionEntries(lp: ListPreference?, cameraModuleIndex: Int)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "PreferencesFragment", "updateCameraResolutionEntries", "$cameraModuleIndex")

        val cameraModule = CameraUtility.modules[cameraModuleIndex] as CameraModule

        val resolutions = arrayOfNulls<CharSequence>(cameraModule.configurations.size)
        val resolutionIds = arrayOfNulls<CharSequence>(cameraModule.configurations.size)

        for (resolutionIndex in cameraModule.configurations.indices)
        {
            resolutions[resolutionIndex] = cameraModule.configurations[resolutionIndex].name
            resolutionIds[resolutionIndex] = resolutionIndex.toString()
        }

        lp?.entries = resolutions
        lp?.entryValues = resolutionIds
    }
}
