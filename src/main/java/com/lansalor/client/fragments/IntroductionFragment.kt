/*
 * Shows a one-time introduction and then moves on through the navigation graph. onCreate reads the
 * introduction_read preference and goes straight on when it is set. Otherwise the continue button
 * saves the flag and then navigates, so later visits skip this screen.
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
import com.lansalor.client.utils.LogManager.LEVEL

class IntroductionFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_introduction, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.log(LEVEL.DEBUG, "IntroductionFragment", "onCreate", "")

        // Check if already read
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to false, so the introduction appears until the continue button has been
        // pressed once.
        val read = sharedPreferences.getBoolean("introduction_read", false)

        if (read) {
            // This runs in onCreate before any view exists, so a reader who has already seen it
            // leaves without the screen being drawn.
            proceed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LEVEL.DEBUG, "IntroductionFragment", "onViewCreated", "")

        view.findViewById<Button>(R.id.introduction_button_continue).apply {
            setOnClickListener {
                LogManager.log(LEVEL.INFO,"IntroductionFragment", "onViewCreated", "introduction_button_continue.setOnClickListener")
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // commit() writes synchronously, so the flag is stored before navigation leaves
                // this fragment.
                sharedPreferences.edit().putBoolean("introduction_read", true).commit()
                proceed()
            }
        }
    }

    private fun proceed() {
        LogManager.log(LEVEL.DEBUG, "IntroductionFragment", "proceed", "")

        // IntroductionFragmentDirections is generated by Safe Args from the navigation graph, and
        // the action has to be declared there for this code to compile.
        val navController = NavHostFragment.findNavController(this)

        navController.navigate(IntroductionFragmentDirections.actionIntroductionToUsertermsconditions())
    }
}
