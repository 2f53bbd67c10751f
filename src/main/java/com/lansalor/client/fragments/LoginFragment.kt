/*
 * Lets the user into MainActivity only when AuthManager holds an account. When the view is
 * created, the sign-in panel is hidden while AuthManager.init runs. On success, triage either
 * launches MainActivity and finishes the host activity, or reveals the panel and wires its submit
 * button. Submitting disables the button and shows a progress bar until a sign-in callback
 * arrives. Success re-runs triage, while error and cancel re-enable the controls. An init failure
 * shows a dialog whose only button ends the process.
 */
package com.lansalor.client.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Space
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.lansalor.client.AuthManager
import com.lansalor.client.AuthManager.IAuthManagerAuthenticateCallback
import com.lansalor.client.AuthManager.IAuthManagerInitCallback
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager.LEVEL
import com.lansalor.client.utils.LogManager.log
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import kotlin.system.exitProcess

class LoginFragment : Fragment() {
    /**
     * Set by setupInfoUI, so a later triage call (such as after a sign-in that still leaves no
     * account) does not wire the button a second time. A new fragment instance starts with it
     * false again.
     */
    var isInfoUISetup = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log(LEVEL.DEBUG, "LoginFragment", "onViewCreated", "")

        val loginInfo = requireView().findViewById<ConstraintLayout>(R.id.login)
        // Kept hidden until triage finds no account, so a user who is already signed in never sees
        // the panel before MainActivity starts.
        loginInfo.visibility = View.GONE

        AuthManager.init(requireContext(), object : IAuthManagerInitCallback {
            override fun callbackAuthManagerInitSuccess() {
                log(LEVEL.DEBUG, "LoginFragment", "onViewCreated.init.callbackAuthManagerInitSuccess", "")
                triage()
            }

            override fun callbackAuthManagerInitError(exception: MsalException?) {
                log(LEVEL.FATAL, "LoginFragment", "onViewCreated.init.callbackAuthManagerInitSuccess", exception.toString())
                // OK is the only button and exits with status 0, so there is no retry from an init
                // failure.
                AlertDialog.Builder(requireContext())
                    .setTitle(requireContext().getString(R.string.authmanager_init_error_title))
                    .setMessage(requireContext().getString(R.string.authmanager_init_error_message))
                    .setPositiveButton(R.string.general_ok) { _, _ ->
                        exitProcess(0)
                    }
                    .show()
            }
        })
    }

    /**
     * Returns true when it has started MainActivity and false when the panel is shown instead. The
     * sign-in success callback uses the false result to re-enable its controls.
     */
    private fun triage(): Boolean {
        log(LEVEL.DEBUG, "LoginFragment", "triage", "")
        return if (canProceed()) {
            proceed()
            true
        } else {
            // The info UI and its callbacks only need to be set up once.
            if (!isInfoUISetup) {
                setupInfoUI()
            }
            false
        }
    }

    private fun setupInfoUI() {
        log(LEVEL.DEBUG, "LoginFragment", "setupInfoUI", "")
        val loginInfo = requireView().findViewById<ConstraintLayout>(R.id.login)
        loginInfo.visibility = View.VISIBLE

        val cancel = requireView().findViewById<Button>(R.id.login_button_cancel)
        // Only the submit button is left in the panel; the cancel button and the spacer beside it
        // are hidden.
        cancel.visibility = View.GONE

        val spacer = requireView().findViewById<Space>(R.id.login_button_spacer)
        spacer.visibility = View.GONE

        val signin = requireView().findViewById<Button>(R.id.login_button_submit)
        signin.setOnClickListener {
            log(LEVEL.DEBUG, "LoginFragment", "setupInfoUI.login_button_submit.setOnClickListener", "Submit")
            signin()
        }
        isInfoUISetup = true
    }

    private fun canProceed(): Boolean {
        log(LEVEL.DEBUG, "LoginFragment", "hasUsername", "")
        // The only test is a non-null account on AuthManager; nothing else about the account is
        // checked.
        return AuthManager.account != null
    }

    private fun proceed() {
        log(LEVEL.DEBUG, "LoginFragment", "proceed", "")
        startActivity(Intent(requireActivity(), MainActivity::class.java))
        // Finishing the host activity removes the login screen from the back stack, so Back in
        // MainActivity does not return here.
        requireActivity().finish()
    }

    private fun signin() {
        log(LEVEL.DEBUG, "LoginFragment", "signin", "")
        // The button and progress bar are captured here so that enableUI, inside the callback
        // object, restores these same views.
        val button = requireView().findViewById<Button>(R.id.login_button_submit)
        button.isEnabled = false
        val progressBar = requireView().findViewById<ProgressBar>(R.id.login_progressBar)
        progressBar.visibility = View.VISIBLE

        AuthManager.signin(requireActivity(), object : IAuthManagerAuthenticateCallback {
            // Undoes exactly the two changes made at the start of signin.
            private fun enableUI() {
                button.isEnabled = true
                progressBar.visibility = View.GONE
            }

            override fun callbackAuthManagerAuthenticateSuccess(authenticationResult: IAuthenticationResult) {
                log(LEVEL.INFO,"LoginFragment", "signin", "Success")
                // Success alone does not let the user in; triage re-checks AuthManager.account,
                // which decides.
                val proceeded = triage()
                if (!proceeded) {
                    // Still no account after signing in; let the user try again.
                    enableUI()
                }
            }

            override fun callbackAuthManagerAuthenticateError(exception: MsalException?) {
                log(LEVEL.FATAL,"LoginFragment", "signin", "Error $exception")
                AlertDialog.Builder(requireContext())
                    .setTitle(requireActivity().getString(R.string.login_error_title))
                    .setMessage(requireActivity().getString(R.string.login_error_message, exception?.message))
                    .setPositiveButton(R.string.general_ok) { _, _ ->
                    }
                    .show()
                // Runs straight after show, without waiting for the dialog to be dismissed, so the
                // user can retry as soon as it closes.
                enableUI()
            }

            override fun callbackAuthManagerAuthenticateCanceled() {
                log(LEVEL.WARNING,"LoginFragment", "signin", "Canceled")
                enableUI()
            }
        })
    }
}
