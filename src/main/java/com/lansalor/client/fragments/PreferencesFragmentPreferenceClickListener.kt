/*
 * Handles taps on preferences of a PreferencesFragment by matching the tapped key against string
 * resources. The upload-account entry opens a LoginDialog with REASON.SIGNOUT. On success its
 * callback stops Communicator, requests a recording-rules download and replaces the current
 * activity with WelcomeActivity. On failure it shows an error alert, and every outcome of the
 * dialog calls dismissedClickedPreference on the fragment. The advanced entry toggles a preference
 * group, the geofences entry logs rules and requests a download, and unmatched keys are only
 * logged.
 */
package com.lansalor.client.fragments

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.lansalor.client.Communicator
import com.lansalor.client.R
import com.lansalor.client.RecordingRulesManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL
import com.lansalor.client.utils.LoginDialog
import com.lansalor.client.utils.LoginDialog.REASON

/**
 * Keeps the owning fragment to resolve key strings, look up preferences and reach its activity.
 */
internal class PreferencesFragmentPreferenceClickListener(private val fragment: PreferencesFragment) : Preference.OnPreferenceClickListener {
    private companion object {
        const val TAG = "PreferencesFragment"
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        LogManager.log(
            LEVEL.INFO,
            TAG,
            "OnPreferenceClickListener",
            preference?.key.toString()
        )

        // Each branch resolves its key string at click time and compares it with the tapped key.
        // The first matching branch wins.
        when (preference!!.key) {
            fragment.getString(R.string.pref_upload_account_key) -> {
                // Sign out of the upload account
                val loginDialog = LoginDialog(
                    MainActivity.context!!,
                    fragment.requireActivity(),
                    REASON.SIGNOUT,
                    object : LoginDialog.CALLBACK {
                        // Runs only after the dialog reports success; the steps below leave the
                        // preferences screen for good.
                        override fun callbackSuccess() {
                            LogManager.log(LEVEL.DEBUG, TAG, "OnPreferenceClickListener", "Success")
                            // The clicked preference is handed back to the fragment first, before
                            // the app state is torn down.
                            fragment.dismissedClickedPreference(preference)
                            // Communicator is stopped before the new download request is made, so
                            // nothing from the old session keeps running alongside it.
                            Communicator.stop()
                            RecordingRulesManager.requestDownload(true)
                            fragment.startActivity(
                                Intent(
                                    fragment.requireActivity(),
                                    WelcomeActivity::class.java
                                )
                            )
                            // Finishing the activity removes it from the back stack, so Back from
                            // WelcomeActivity does not return here.
                            fragment.requireActivity().finish()
                        }

                        override fun callbackError(exception: Exception?) {
                            LogManager.log(
                                LEVEL.WARNING,
                                TAG,
                                "OnPreferenceClickListener",
                                "Error $exception}"
                            )
                            fragment.dismissedClickedPreference(preference)
                            // The alert is built on MainActivity.context, and the !! throws if
                            // that context is null when the error arrives.
                            AlertDialog.Builder(MainActivity.context!!)
                                .setTitle(MainActivity.context!!.getString(R.string.preferences_error_title_reason_signout))
                                .setMessage(
                                    MainActivity.context!!.getString(
                                        R.string.preferences_error_message_reason_signout,
                                        exception?.message
                                    )
                                )
                                .setPositiveButton(R.string.general_ok) { _, _ -> }
                                .show()
                        }

                        // A cancel only releases the clicked preference; no state changes and no
                        // message is shown.
                        override fun callbackCanceled() {
                            LogManager.log(LEVEL.DEBUG, TAG, "OnPreferenceClickListener", "Canceled")
                            fragment.dismissedClickedPreference(preference)
                        }
                    }
                )
                loginDialog.show()
            }
            fragment.getString(R.string.pref_upload_advanced_key) -> {
                // Toggle advanced settings
                val category =
                    fragment.findPreference<PreferenceGroup>(fragment.getString(R.string.pref_upload_advanced_category_key))
                // findPreference returns null when no preference has that key, so
                // togglePreferenceGroup can receive a null category.
                fragment.togglePreferenceGroup(preference, category)
            }
            fragment.getString(R.string.pref_geofences_key) -> {
                RecordingRulesManager.logRules()
                // Passes false here, while the sign-out path passes true.
                RecordingRulesManager.requestDownload(false)
                Toast.makeText(
                    fragment.requireContext(),
                    "Logged geofences and submitted fetch request",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                LogManager.log(
                    LEVEL.WARNING,
                    TAG,
                    "OnPreferenceClickListener",
                    "Not implemented for " + preference.key
                )
            }
        }
        // Returning true tells androidx the click was consumed, even for keys that only reach the
        // warning log.
        return true
    }
}
