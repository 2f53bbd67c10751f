/*
 * Shows a privacy policy screen once and then moves on to the permissions destination. On creation
 * it reads the "privacypolicy_read" flag from the default shared preferences and navigates away at
 * once if it is set. Otherwise the view offers a link that opens the configured policy URL and a
 * continue button that stores the flag and navigates. That flag is the only state, written by the
 * button and read by onCreate, so later visits skip the screen.
 */
package com.lansalor.client.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager

import com.lansalor.client.R
import com.lansalor.client.utils.LogManager

class PrivacyPolicyFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_privacypolicy, container, false)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, "PrivacyPolicyFragment", "onCreate", "")

        // If read earlier skip show
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to false, so a first launch or cleared app data shows the screen.
        val prefPrivacypolicyRead = sharedPreferences.getBoolean("privacypolicy_read", false)
        if (prefPrivacypolicyRead) {
            proceed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, "PrivacyPolicyFragment", "onViewCreated", "")

        view.findViewById<TextView>(R.id.privacypolicy_url).setOnClickListener {
            LogManager.log(LogManager.LEVEL.INFO, "PrivacyPolicyFragment", "onCreateView", "Clicked privacypolicy_url")
            var url = getString(R.string.help_privacy_url)
            if (!url.startsWith("http", true)) {
                url = "https://$url"
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val packageManager = activity!!.packageManager
            // resolveActivity returns null when nothing can handle the intent, so startActivity is
            // never called without a handler and only a warning is logged.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                LogManager.log(LogManager.LEVEL.WARNING, "PrivacyPolicyFragment", "onCreateView", "Web intent can't be resolved")
            }
        }

        // Continue button
        val continueButton = requireView().findViewById<Button>(R.id.privacypolicy_button_continue)
        continueButton.setOnClickListener {
            LogManager.log(LogManager.LEVEL.INFO, "PrivacyPolicyFragment", "onViewCreated", "introduction_button_continue.setOnClickListener")
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // commit writes synchronously, so the flag is stored before proceed navigates away.
            sharedPreferences.edit().putBoolean("privacypolicy_read", true)
                    .commit()
            proceed()
        }
    }

    /**
     * Shared by the saved-flag path in onCreate and the continue button, so both reach the same
     * destination.
     */
    private fun proceed() {
        LogManager.log(LogManager.LEVEL.DEBUG, "PrivacyPolicyFragment", "proceed", "")
        // Looks the controller up through the parent NavHostFragment rather than any view, so it
        // also works when called from onCreate, before the activity's views exist.
        NavHostFragment.findNavController(this).navigate(
                PrivacyPolicyFragmentDirections.actionPrivacypolicyToPermissions()
        )
    }
}
