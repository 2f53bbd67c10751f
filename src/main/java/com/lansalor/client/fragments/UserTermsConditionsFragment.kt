/*
 * Shows the user terms and conditions until they are accepted. Pressing the accept button stores a
 * shared-preferences flag, and later creations of the fragment move straight on. Both paths go
 * through proceed, which navigates to the privacy policy screen with a generated navigation
 * action.
 */
package com.lansalor.client.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager

import com.lansalor.client.R
import com.lansalor.client.utils.LogManager

class UserTermsConditionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_usertermsconditions, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, "UserTermsConditionsFragment", "onCreate", "")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // A missing flag reads as false, so a fresh install shows the terms.
        val termsConditionsRead = sharedPreferences.getBoolean("usertermsconditions_read", false)
        // The check runs in onCreate, before any view is created, so a user who has already
        // accepted is sent on right away.
        if (termsConditionsRead) {
            proceed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LogManager.LEVEL.DEBUG, "UserTermsConditionsFragment", "onViewCreated", "")
        requireView().findViewById<Button>(R.id.usertermsconditions_button_accept).setOnClickListener {
            LogManager.log(LogManager.LEVEL.INFO, "UserTermsConditionsFragment", "onViewCreated", "usertermsconditions_button_continue.setOnClickListener")
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // commit writes synchronously, so the flag is stored before navigating, while apply
            // would write in the background.
            sharedPreferences.edit().putBoolean("usertermsconditions_read", true).commit()
            proceed()
        }
    }

    private fun proceed() {
        LogManager.log(LogManager.LEVEL.DEBUG, "UserTermsConditionsFragment", "proceed", "")
        val action = UserTermsConditionsFragmentDirections.actionUsertermsconditionsToPrivacypolicy()
        // findNavController throws IllegalStateException unless this fragment sits inside a
        // navigation host.
        NavHostFragment.findNavController(this).navigate(action)
    }

}
