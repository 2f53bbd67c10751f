/*
 * Works out which runtime permissions to request and only navigates to the login screen once all
 * of them are granted. The file-level PERMISSIONS_REQUIRED array is rebuilt in onCreate from the
 * voice-note preference. The companion checks and the result handler both read that array, so
 * hasPermissions reflects the current setting only after onCreate has run. When anything is
 * missing, a background-use dialog may come first, followed by the system request.
 * onRequestPermissionsResult then counts missing and no-longer-askable results and either
 * navigates, offers a retry, or offers only exit.
 */
package com.lansalor.client.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import com.lansalor.client.BuildConfig
import com.lansalor.client.R
import com.lansalor.client.utils.LogManager.LEVEL
import com.lansalor.client.utils.LogManager.log
import kotlin.system.exitProcess

/**
 * A top-level var shared by every instance and the companion. onCreate reassigns it, and the
 * result handler relies on its order matching the request.
 */
private var PERMISSIONS_REQUIRED = arrayOf(
    Manifest.permission.USE_FULL_SCREEN_INTENT,
    Manifest.permission.WAKE_LOCK,
    Manifest.permission.BLUETOOTH,
    Manifest.permission.FOREGROUND_SERVICE,
    Manifest.permission.CAMERA,
    Manifest.permission.INTERNET,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.ACCESS_WIFI_STATE,
)

/**
 * If all three are already granted, the background-use dialog is skipped.
 */
private var PERMISSIONS_TO_WARN_ABOUT_BKG = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

class PermissionsFragment : Fragment() {
    // When true, the background-use dialog is never shown and the request goes out directly.
    private val PLAYSTORE_RESTRICTIONS = BuildConfig.PLAYSTORE_RESTRICTIONS
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log(LEVEL.DEBUG, "PermissionsFragment", "onCreate", "")

        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Audio permission is added only when voice-note recording is enabled. The preference
        // defaults to false when it is unset.
        // Taken out first, so the list holds it once and only while voice notes are on.
        PERMISSIONS_REQUIRED = PERMISSIONS_REQUIRED.filter { it != Manifest.permission.RECORD_AUDIO }.toTypedArray()
        if (sp.getBoolean(requireContext().getString(R.string.pref_recording_voicenotes_key), false)) {
            // Appending puts RECORD_AUDIO at the last index. With voice notes on the array holds
            // 11 entries; with them off it holds 10.
            PERMISSIONS_REQUIRED += Manifest.permission.RECORD_AUDIO
        }

        // Every entry must be granted; one missing entry, even with the other ten granted, starts
        // the request path.
        if (!hasPermissions(requireContext())) {
            // Warn about background use first, unless those permissions are already granted.
            if (PLAYSTORE_RESTRICTIONS || hasPermissionsToWarnAboutBkg(requireContext())) {
                // For example, if only RECORD_AUDIO is missing but camera and both location
                // permissions are granted, the request is made without the dialog.
                requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
            } else {
                // The dialog's only button issues the request, so the request waits until the user
                // presses it.
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.permissions_bkg_title))
                    .setMessage(getString(R.string.permissions_bkg_message))
                    .setPositiveButton(R.string.permissions_bkg_button_ok) { _, _ ->
                        requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
                    }
                    .show()
            }
        } else {
            proceed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        log(LEVEL.DEBUG, "PermissionsFragment", "onRequestPermissionsResult", "")

        when (requestCode) {
            PERMISSIONS_REQUEST_CODE-> {
                // A permission is counted as no-longer-askable when it has a real result, was
                // denied, and the rationale check returns false.
                var amountPermissionsMarkedNotAskAgain = 0
                var amountMissingPermissions = 0
                // A cancelled request hands back no results: its permissions count as missing, and
                // may be asked for again.
                PERMISSIONS_REQUIRED.forEachIndexed { index, permission ->
                    if (grantResults.getOrElse(index) { PackageManager.PERMISSION_DENIED } != PackageManager.PERMISSION_GRANTED) {
                        // Results are matched by position to PERMISSIONS_REQUIRED, not to the
                        // returned permissions array. For example, an empty grantResults marks all
                        // 10 or 11 entries as missing and none as not-ask-again, which leads to
                        // the retry dialog.
                        amountMissingPermissions += 1
                        // The index check keeps padded, cancelled entries out of the not-ask-again
                        // count, so a cancelled request can still be retried.
                        if (index < grantResults.size && !shouldShowRequestPermissionRationale(permission))
                            amountPermissionsMarkedNotAskAgain += 1
                    }
                }

                // A single not-ask-again permission is enough to choose the exit-only dialog over
                // the retry dialog.
                if (amountMissingPermissions == 0) {
                    proceed()
                } else if (amountPermissionsMarkedNotAskAgain == 0) {
                    // We may ask again
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.permissions_denied_title))
                        .setMessage(getString(R.string.permissions_denied_message1))
                        .setPositiveButton(R.string.permissions_denied_button_retry) { _, _ ->
                            requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
                        }
                        .setNegativeButton(R.string.permissions_denied_button_exit) { _, _ ->
                            exitProcess(0)
                        }
                        .show()
                } else {
                    // We may not ask again
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.permissions_denied_title))
                        .setMessage(getString(R.string.permissions_denied_message2))
                        .setPositiveButton(R.string.permissions_denied_button_exit) { _, _ ->
                            exitProcess(0)
                        }
                        .show()
                }
            }
        }
    }

    private fun proceed() {
        log(LEVEL.DEBUG, "PermissionsFragment", "proceed", "")
        val navController = NavHostFragment.findNavController(this)
        // Proceeding leaves this screen for the login screen through the navigation graph; nothing
        // here re-checks permissions afterwards.
        navController.navigate(PermissionsFragmentDirections.actionPermissionsToLogin())
    }

    companion object {
        /**
         * Only results carrying this code are handled; any other code is ignored by the when.
         */
        val PERMISSIONS_REQUEST_CODE = 10

        /**
         * Reads whatever PERMISSIONS_REQUIRED holds at call time, so the answer depends on whether
         * onCreate has already adjusted it for the voice-note setting.
         */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        fun hasPermissionsToWarnAboutBkg(context: Context) = PERMISSIONS_TO_WARN_ABOUT_BKG.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
