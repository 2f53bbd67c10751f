/*
 * Exercises the help screen's entries after a returning user launches the main screen and opens
 * Help from the menu. It covers the web, mail and privacy links, and the phone entry with its
 * CALL_PHONE permission flow. An intent only starts once the shadow package manager has something
 * to resolve it, which handles registers. tap clicks a view, idles the main looper and returns the
 * next started activity, or null. openHelp must run first because every helper reads main.
 */
package com.lansalor.client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.lansalor.client.fragments.HelpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpTest : AppTest() {
    /**
     * lateinit: set by openHelp, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: Activity

    private fun openHelp(vararg permissions: String) {
        AppHost.returningUser(*permissions)
        main = AppHost.launch()
        AppHost.openFromMenu<HelpFragment>(main, R.id.button_menu_help)
    }

    private fun handles(intent: Intent) {
        // Registers a placeholder activity for the intent so the app finds it resolvable.
        shadowOf(main.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "handler"; name = "Handler" } })
    }

    private fun tap(id: Int): Intent? {
        main.findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the intent off Robolectric's queue, so each tap returns only
        // what that click started.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun mailWebAndPrivacyEntriesFireTheirIntents() {
        openHelp()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + main.getString(R.string.help_web)))
        // Before any handler is registered, the tap starts nothing.
        assertNull("nothing handles it yet: only logged", tap(R.id.help_web))
        handles(web)
        handles(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        handles(Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.help_privacy_url))))

        assertEquals(web.data, tap(R.id.help_web)!!.data)
        // Mail goes through a chooser that wraps ACTION_SENDTO with a bare "mailto:" and the
        // address in EXTRA_EMAIL.
        val chooser = tap(R.id.help_email)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf(main.getString(R.string.help_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(main.getString(R.string.help_privacy_url), tap(R.id.help_privacy)!!.dataString)
    }

    /** Taps the phone entry without the permission and answers the request with a refusal. */
    private fun refuseCalling(rationale: Boolean): AlertDialog {
        openHelp()
        // A handler for the call exists, so only the missing permission stops the dial.
        handles(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + main.getString(R.string.help_phone))))
        tap(R.id.help_phone)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // The rationale flag picks the denied dialog. true leads to message1 with a retry button;
        // false leads to message2.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, rationale)
        // The denial is delivered by hand with the request's own code, so the app can match it to
        // the request it made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aRefusedPhonePermissionOffersRetry() {
        val dialog = refuseCalling(rationale = true)
        assertEquals(main.getString(R.string.help_permissions_denied_message1), AppHost.dialogMessage())
        assertEquals(main.getString(R.string.help_permissions_denied_button_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // the retried request is cancelled, which hands back no results: the retry is offered again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        // After the cancelled retry, the same retry message is shown again.
        assertEquals(main.getString(R.string.help_permissions_denied_message1), AppHost.dialogMessage())
    }

    @Test
    fun aPhonePermissionRefusedForGoodOffersOnlyAbort() {
        val dialog = refuseCalling(rationale = false)
        assertEquals(main.getString(R.string.help_permissions_denied_message2), AppHost.dialogMessage())
        // With no rationale, the negative button is hidden, leaving only one choice.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun withThePhonePermissionTheEntryDials() {
        // The permission is granted at setup, so tapping dials at once with ACTION_CALL and no
        // request.
        openHelp(Manifest.permission.CALL_PHONE)
        handles(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + main.getString(R.string.help_phone))))
        assertEquals(Intent.ACTION_CALL, tap(R.id.help_phone)!!.action)
    }
}
