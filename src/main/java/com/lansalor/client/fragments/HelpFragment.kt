/*
 * Shows the help screen and connects its toolbar and its e-mail, web, phone and privacy entries to
 * intents handled by other apps. Each tap handler first checks that some app resolves its intent,
 * and only logs a warning if none does. The phone entry goes through call(), which asks for
 * CALL_PHONE when it is missing. onRequestPermissionsResult then calls again with a flag that
 * blocks a second request, or offers a retry or abort dialog. A quick series of toolbar taps makes
 * send() zip the log files and offer them through an e-mail share chooser.
 */
package com.lansalor.client.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.lansalor.client.R
import com.lansalor.client.ThisApplication
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL
import java.io.File
import kotlin.text.startsWith

class HelpFragment: Fragment() {
    /**
     * Passed to requestPermissions and read in the same order against grantResults, so the order
     * must stay the same between the two calls.
     */
    val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CALL_PHONE)
    /**
     * Largest gap in milliseconds between one toolbar tap and the next that still counts as part
     * of the same series.
     */
    private val CLICK_DELTA_MS = 300
    private val CLICKS_REQ = 5

    /**
     * Counts the taps in the current quick series and is reset to 1 by a slow tap. lastClicked
     * starts at 0, so the very first tap always opens a new series.
     */
    private var clickCounter: Int = 0
    private var lastClicked: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LogManager.log(LEVEL.DEBUG, "HelpFragment", "onCreateView", "")
        val view = inflater.inflate(R.layout.fragment_help, container, false)

        view.findViewById<Toolbar>(R.id.help_toolbar).let { toolbar ->
            toolbar.title = requireContext().getString(R.string.help_toolbar_title)
            toolbar.setNavigationIcon(R.drawable.ic_back)
            toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }

            // several quick taps on the toolbar send the log files
            toolbar.setOnClickListener {
                val now: Long = System.currentTimeMillis()

                // Example with taps at 1000, 1200, 1400, 1600 and 1800 ms: the first tap starts
                // the series at 1. Each later tap comes within 300 ms of the one before it and
                // raises the count to 2, 3, 4 and then 5, and the fifth tap sends the logs.
                // Further quick taps keep the count at 5 or more and send again each time.
                if (now < lastClicked + CLICK_DELTA_MS) {
                    clickCounter++
                    LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked "+clickCounter)

                    if (clickCounter >= CLICKS_REQ) {
                        this.send()
                    }
                } else {
                    clickCounter = 1 // reset
                    LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked")
                }

                // Set on every tap, so the window is measured from the tap just before, not from
                // the first tap of the series.
                lastClicked = now
            }
        }

        // e-mail
        view.findViewById<TextView>(R.id.help_email).apply {
            setOnClickListener {
                LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked help_email")

                // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps, and the
                // recipient is prefilled through EXTRA_EMAIL.
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.help_email)))

                // startActivity would throw ActivityNotFoundException if no app handles the
                // intent, so in that case the tap is only logged.
                if (intent.resolveActivity(MainActivity.activity!!.packageManager) != null)
                    startActivity(Intent.createChooser(intent, "Send email"))
                else {
                    LogManager.log(LEVEL.WARNING, "HelpFragment", "onCreateView", "Email intent can\'t be resolved")
                }
            }
        }

        // web
        view.findViewById<TextView>(R.id.help_web).apply {
            setOnClickListener {
                LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked help_web")
                var url = getString(R.string.help_web)

                if (!url.startsWith("http", true))
                    url = "https://"+url

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                if (intent.resolveActivity(MainActivity.activity!!.packageManager) != null)
                    startActivity(intent)
                else {
                    LogManager.log(LEVEL.WARNING, "HelpFragment", "onCreateView", "Web intent can\'t be resolved")
                }
            }
        }

        // phone
        view.findViewById<TextView>(R.id.help_phone).apply {
            setOnClickListener {
                LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked help_phone")
                call(false)
            }
        }

        // The variant description is always shown empty.
        view.findViewById<TextView>(R.id.help_variant_description).apply {
            text = ""
        }

        // privacy
        view.findViewById<TextView>(R.id.help_privacy).apply {
            setOnClickListener {
                LogManager.log(LEVEL.INFO, "HelpFragment", "onCreateView", "Clicked help_privacy")
                var url = getString(R.string.help_privacy_url)

                if (!url.startsWith("http", true))
                    url = "https://"+url

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                if (intent.resolveActivity(MainActivity.activity!!.packageManager) != null)
                    startActivity(intent)
                else {
                    LogManager.log(LEVEL.WARNING, "HelpFragment", "onCreateView", "Web intent can\'t be resolved")
                }
            }
        }

        return view
    }

    /**
     * The flag is true only when this runs after a permission result. In that case a permission
     * that is still missing ends the flow instead of starting another request.
     */
    private fun call(isCalledByOnRequestPermissionsResult: Boolean) {
        LogManager.log(LEVEL.WARNING, "HelpFragment", "call", "")
        // Counts as true only when every entry of PERMISSIONS_REQUIRED is granted for the given
        // context.
        val hasPermissions = { context: Context ->
            PERMISSIONS_REQUIRED.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

        // ACTION_CALL dials straight away without user confirmation, which is why CALL_PHONE has
        // to be granted before startActivity.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.help_phone)))

        if (intent.resolveActivity(MainActivity.activity!!.packageManager) != null) {
            if (!hasPermissions(requireContext())) {
                if (isCalledByOnRequestPermissionsResult) {
                    LogManager.log(LEVEL.WARNING, "HelpFragment", "call", "Suspecting a loop. Abort.")
                } else {
                    // The result comes back through onRequestPermissionsResult with this request
                    // code, which then calls call(true) if the permission was granted.
                    requestPermissions(PERMISSIONS_REQUIRED, PermissionsFragment.PERMISSIONS_REQUEST_CODE)
                }
            } else {
                startActivity(intent)
            }
        } else
            LogManager.log(LEVEL.WARNING, "HelpFragment", "call", "Phone intent can\'t be resolved")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogManager.log(LEVEL.DEBUG, "HelpFragment", "onRequestPermissionsResult", "")
        when (requestCode) {
            PermissionsFragment.PERMISSIONS_REQUEST_CODE -> {
                var amountPermissionsMarkedNotAskAgain = 0
                var amountMissingPermissions = 0

                // grantResults is read by position in PERMISSIONS_REQUIRED, matching the order in
                // which that array was passed to requestPermissions. A cancelled request hands back
                // no results: the permission counts as missing, and may be asked for again.
                PERMISSIONS_REQUIRED.forEachIndexed { i: Int, permission: String ->
                    if (grantResults.getOrElse(i) { PackageManager.PERMISSION_DENIED } != PackageManager.PERMISSION_GRANTED) {
                        // Missing includes plain denials. Only a real denial for which the system
                        // will no longer show a rationale is counted as marked not-ask-again.
                        amountMissingPermissions++
                        if (i < grantResults.size && !shouldShowRequestPermissionRationale(permission)) {
                            amountPermissionsMarkedNotAskAgain++
                        }
                    }
                }

                // Example: CALL_PHONE denied once gives a rationale of true and a count of 0, so
                // the retry dialog is shown. A denial marked do-not-ask-again gives false and a
                // count of 1, so only the abort dialog is shown.
                if (amountMissingPermissions == 0) {
                    call(true)
                } else if (amountPermissionsMarkedNotAskAgain == 0) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.help_permissions_denied_title))
                        .setMessage(getString(R.string.help_permissions_denied_message1))
                        .setPositiveButton(R.string.help_permissions_denied_button_retry) { _, _ -> run {
                            // Retry asks again with the same request code, so the answer returns
                            // to this same method.
                            requestPermissions(PERMISSIONS_REQUIRED, PermissionsFragment.PERMISSIONS_REQUEST_CODE)
                        }}
                        .setNegativeButton(R.string.help_permissions_denied_button_abort){ _, _ -> }
                        .show()
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.help_permissions_denied_title))
                        .setMessage(getString(R.string.help_permissions_denied_message2))
                        .setPositiveButton(R.string.help_permissions_denied_button_abort){ _, _ -> }
                        .show()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.log(LEVEL.DEBUG, "HelpFragment", "onViewCreated", "")
        // As a colour int, 0x000000 has zero alpha, so the status bar becomes fully transparent.
        requireActivity().window.statusBarColor = 0x000000
    }

    private fun send() {
        LogManager.log(LEVEL.DEBUG, "HelpFragment", "send", "")
        // The archive gets a fixed name in the app-specific external files directory, which needs
        // no storage permission.
        val file = File(ThisApplication.instance.getExternalFilesDir(null), "logs.zip")

        LogManager.zip(file)

        // The authority must match a FileProvider declared for this app, and the file must lie
        // under a path it exposes, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            ThisApplication.instance, "com.lansalor.client.acc.debug.provider", file)

        // open email with the file
        val email = "support@company.example"
        val subject = "Acme Recorder logging"
        val message = "Log files"

        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            // The MIME type is looked up from the zip extension and is null if the map has no
            // entry for it.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            identifier = "com.lansalor.client.acc.debug"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, message)
            // Lets the app that is chosen read the content URI. Without this flag it could not
            // open the attached archive.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        startActivity(Intent.createChooser(emailIntent, "Send log files"))
    }
}
