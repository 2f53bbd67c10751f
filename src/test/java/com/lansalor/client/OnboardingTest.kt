/*
 * Walks the welcome flow from a fresh start: introduction, terms, privacy policy, then sign-in. It
 * checks the three read flags, the start of MainActivity and the welcome screen finishing. With
 * nothing granted, the privacy step instead shows a background-permission notice.
 * answerPermissionRequest follows that to the system request and answers it with grants or
 * denials, so the tests can check the login, retry and exit outcomes. Further tests cover a
 * sign-in the service refuses and the privacy link, which starts its view intent only once
 * something resolves it.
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
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException
import com.lansalor.client.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun welcomeScreensThenSignInOpenTheRecorder() {
        // Every permission is granted up front, so the privacy step leads straight to login
        // without the notice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*AppHost.PERMISSIONS)
        val welcome = AppHost.launch() as WelcomeActivity
        AppHost.click(welcome, R.id.introduction_button_continue)
        AppHost.click(welcome, R.id.usertermsconditions_button_accept)
        AppHost.click(welcome, R.id.privacypolicy_button_continue)
        AppHost.click(welcome, R.id.login_button_submit)
        val prefs = PreferenceManager.getDefaultSharedPreferences(welcome)
        // The three flags are read under literal key names, so a renamed key fails here.
        assertTrue(prefs.getBoolean("introduction_read", false) && prefs.getBoolean("usertermsconditions_read", false)
                && prefs.getBoolean("privacypolicy_read", false))
        // Signing in starts MainActivity and finishes the welcome screen.
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun returningUserGoesStraightToTheRecorder() {
        // Reuses the first test to go through sign-in. The second launch then opens MainActivity
        // directly, with its start button on screen.
        welcomeScreensThenSignInOpenTheRecorder()
        val main = AppHost.launch()
        assertTrue(main is MainActivity)
        assertTrue(main.findViewById<View>(R.id.button_start).isShown)
    }

    /**
     * !! fails the test if the dialog has no standard message view.
     */
    private fun messageOf(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Walks to the permission request with nothing granted and answers it with the given results. */
    private fun answerPermissionRequest(rationale: Boolean, grant: Boolean): WelcomeActivity {
        val welcome = AppHost.launch() as WelcomeActivity
        AppHost.click(welcome, R.id.introduction_button_continue)
        AppHost.click(welcome, R.id.usertermsconditions_button_accept)
        AppHost.click(welcome, R.id.privacypolicy_button_continue)
        // With nothing granted, the background-permission notice comes before any system request.
        // Accepting it triggers the request.
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(welcome.getString(R.string.permissions_bkg_message), messageOf(notice))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(welcome).lastRequestedPermission
        // The same rationale answer is given for each requested permission.
        request.requestedPermissions.forEach { shadowOf(welcome.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        // Granting in the shadow as well means a later permission check agrees with the results
        // passed in.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
        return welcome
    }

    @Test
    fun grantedPermissionsLeadToLogin() {
        val welcome = answerPermissionRequest(rationale = true, grant = true)
        // Once granted, the flow moves on to the login screen.
        assertTrue(welcome.findViewById<View>(R.id.login_button_submit).isShown)
    }

    @Test
    fun deniedPermissionsOfferRetry() {
        val welcome = answerPermissionRequest(rationale = true, grant = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(welcome.getString(R.string.permissions_denied_message1), messageOf(dialog))
        assertEquals(welcome.getString(R.string.permissions_denied_button_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)

        // the retried request is cancelled, which hands back no results: the retry is offered again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        welcome.onRequestPermissionsResult(shadowOf(welcome).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        // The retry is offered again with the same message.
        assertEquals(welcome.getString(R.string.permissions_denied_message1), AppHost.dialogMessage())
    }

    @Test
    fun permissionsDeniedForGoodOfferOnlyExit() {
        val welcome = answerPermissionRequest(rationale = false, grant = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(welcome.getString(R.string.permissions_denied_message2), messageOf(dialog))
        // Without a rationale, the positive button exits and the negative one is hidden.
        assertEquals(welcome.getString(R.string.permissions_denied_button_exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun signInErrorShowsTheDialogAndReenablesSubmit() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*AppHost.PERMISSIONS)
        val welcome = AppHost.launch()
        AppHost.click(welcome, R.id.introduction_button_continue)
        AppHost.click(welcome, R.id.usertermsconditions_button_accept)
        AppHost.click(welcome, R.id.privacypolicy_button_continue)
        // another sign-in holds the session by now, so the service refuses this one
        AuthManager.oauthApplication!!.signIn(welcome, "other@tenant.example", AuthManager.SCOPES, object : AuthenticationCallback {
            override fun onSuccess(authenticationResult: IAuthenticationResult) {}
            override fun onError(exception: MsalException?) {}
            override fun onCancel() {}
        })
        AppHost.click(welcome, R.id.login_button_submit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog carries the service's refusal text.
        assertTrue(messageOf(dialog).contains("already signed in"))
        // The submit button is enabled again and the welcome screen stays open, so the user can
        // retry.
        assertTrue(welcome.findViewById<View>(R.id.login_button_submit).isEnabled)
        assertFalse(welcome.isFinishing)
    }

    @Test
    fun privacyLinkOpensThePolicy() {
        val welcome = AppHost.launch()
        AppHost.click(welcome, R.id.introduction_button_continue)
        AppHost.click(welcome, R.id.usertermsconditions_button_accept)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(welcome.getString(R.string.help_privacy_url)))
        AppHost.click(welcome, R.id.privacypolicy_url)
        assertNull("nothing resolves it yet: only logged", shadowOf(welcome).nextStartedActivity)
        // Registers a browser, after which the same click starts the view intent.
        shadowOf(welcome.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        AppHost.click(welcome, R.id.privacypolicy_url)
        val intent = shadowOf(welcome).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(welcome.getString(R.string.help_privacy_url), intent.data.toString())
    }
}
