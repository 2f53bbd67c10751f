/*
 * Shows a dialog that asks the user to sign out, either as a plain sign-out or after a token could
 * not be acquired, and reports the outcome through an optional callback. onCreate sets the title,
 * message and submit label from the reason and wires the buttons. Submit disables both buttons,
 * shows progress and calls AuthManager.signout. On success the dialog is dismissed and reports
 * success; on error it stays open, re-enabled, and reports the error. Cancel, Back and other
 * dismissals report a cancel, and willCallCallback keeps the dismiss listener from reporting a
 * second one.
 */
package com.lansalor.client.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import com.lansalor.client.AuthManager
import com.lansalor.client.R
import com.microsoft.identity.client.exception.MsalException
import kotlin.system.exitProcess

/**
 * Strings are read through activity, while context is passed to Dialog.
 */
class LoginDialog(context: Context, val activity: Activity, val reason: REASON, val callback: CALLBACK?) : Dialog(context) {
    enum class REASON {
        SIGNOUT,
        ACQUIRETOKEN
    }

    interface CALLBACK {
        fun callbackCanceled()
        fun callbackSuccess()
        fun callbackError(exception: Exception?)
    }

    var container: View? = null
    var login_button_submit: Button? = null
    var login_button_cancel: Button? = null
    var login_button_spacer: Space? = null
    var login_progressBar: ProgressBar? = null

    // Set once the callback has been notified, so the dismiss listener does not report a cancel as well
    var willCallCallback = false
    /**
     * It is formatted into the ACQUIRETOKEN message when onCreate runs, so a caller must set it
     * before the dialog is first shown.
     */
    var reasonErrorMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "onCreate", "")

        setContentView(R.layout.login_dialog)

        container = requireViewById(R.id.login_container)
        login_button_submit = container!!.findViewById(R.id.login_button_submit)
        login_button_spacer = container!!.findViewById(R.id.login_button_spacer)
        login_button_cancel = container!!.findViewById(R.id.login_button_cancel)
        login_progressBar = container!!.findViewById(R.id.login_progressBar)
        val login_title = container!!.findViewById<TextView>(R.id.login_title)
        val login_message = container!!.findViewById<TextView>(R.id.login_message)

        // The progress bar stays hidden until showBusy(true) runs on submit.
        login_progressBar!!.visibility = View.GONE

        if(reason == REASON.SIGNOUT) {
            login_title.text = activity.getString(R.string.login_title_reason_signout)
            login_message.text = activity.getString(R.string.login_message_reason_signout)
            login_button_submit!!.text = activity.resources.getText(R.string.login_button_submit_title_reason_signout)
        } else if(reason == REASON.ACQUIRETOKEN) {
            login_title.text = activity.getString(R.string.login_title_reason_acquiretoken)
            login_message.text = activity.getString(R.string.login_message_reason_acquiretoken, reasonErrorMessage)
            login_button_submit!!.text = activity.resources.getText(R.string.login_button_submit_title_reason_acquiretoken)
        } else {
            LogManager.log(LogManager.LEVEL.FATAL, "LoginDialog", "onCreate", "Not implemented for reason ${reason}")
            exitProcess(0)
        }

        login_button_cancel!!.setOnClickListener {
            LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "onCreate.login_button_submit.setOnClickListener", "Cancel")
            // Set before dismiss() so that the dismiss listener, which reads this flag, skips its
            // own cancel report.
            willCallCallback = true
            dismiss()
            callback?.callbackCanceled()
        }

        login_button_submit!!.setOnClickListener {
            LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "onCreate.login_button_submit.setOnClickListener", "Submit")
            // Both reasons lead to the same sign-out call; only the texts set above differ.
            showBusy(true)
            if(reason == REASON.SIGNOUT) {
                signout()
            } else if(reason == REASON.ACQUIRETOKEN) {
                signout()
            } else {
                LogManager.log(LogManager.LEVEL.FATAL, "LoginDialog", "onCreate.login_button_submit.setOnClickListener", "Not implemented for reason ${reason}")
                exitProcess(0)
            }
        }

        // Catches dismissals that do not come from Cancel, Back or a successful sign-out, such as
        // touching outside the dialog, and reports them as a cancel.
        setOnDismissListener {
            LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "onDismiss", willCallCallback.toString())
            if(!willCallCallback) {
                callback?.callbackCanceled()
            }
        }
    }

    override fun onBackPressed() {
        // While a sign-out is pending, its outcome is the one reported, so Back does nothing.
        if (!login_button_cancel!!.isEnabled) return
        super.onBackPressed()
        LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "onBackPressed", "")

        // Back reports the cancel itself, so the flag stops the dismiss listener from reporting it
        // again.
        willCallCallback = true
        callback?.callbackCanceled()
    }

    private fun signout() {
        LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "signout", "")

        AuthManager.signout(object : AuthManager.IAuthManagerSignoutCallback {
            override fun callbackAuthManagerSignoutSuccess() {
                LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "signout", "Success")
                willCallCallback = true
                dismiss()
                callback?.callbackSuccess()
            }

            // The dialog is not dismissed here, so the user can retry or cancel; the flag stays
            // unset, and a later cancel is still reported.
            override fun callbackAuthManagerSignoutError(exception: MsalException) {
                LogManager.log(LogManager.LEVEL.DEBUG, "LoginDialog", "signout", "Error ${exception}")

                showBusy(false)
                callback?.callbackError(exception)
            }
        })
    }

    /**
     * Disabling Cancel also makes onBackPressed ignore Back while the sign-out is pending.
     */
    private fun showBusy(isBusy: Boolean) {
        login_button_cancel!!.isEnabled = !isBusy
        login_button_submit!!.isEnabled = !isBusy
        login_progressBar!!.visibility = if(isBusy) View.VISIBLE else View.GONE
    }
}
