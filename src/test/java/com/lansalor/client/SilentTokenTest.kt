/*
 * Checks that when the MSAL session disappears, the next rules download signs the user in again
 * and still reaches the gateway. The test signs out behind the app and waits until no account is
 * present. It then requests a download and waits for both a new account and one more rules
 * request.
 */
package com.lansalor.client

import android.os.Looper
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SilentTokenTest : GatewayTest() {
    /**
     * Errors are ignored, so a failed lookup returns null, the same as having no account.
     */
    private fun sessionAccount(): IAccount? {
        var current: IAccount? = null
        AuthManager.oauthApplication!!.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) { current = activeAccount }
            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {}
            override fun onError(exception: MsalException) {}
        })
        // Idling runs callbacks queued on the main looper, so current is set before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return current
    }

    @Test
    fun aSilentTokenThatNeedsTheUserGoesInteractive() {
        AppHost.onWifi()
        AppHost.returningUser()
        AppHost.launch()
        // Also waits for forceDownload to clear, so the first download has finished and the count
        // taken below is stable.
        AppHost.waitUntil("rules downloaded", 60) { RecordingRulesManager.rules.hash.isNotEmpty() && !RecordingRulesManager.forceDownload }
        // the sign-in service forgets the session behind the app's back
        AuthManager.oauthApplication!!.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {}
            // A sign-out error fails the test at once.
            override fun onError(exception: MsalException) = throw AssertionError(exception)
        })
        AppHost.waitUntil("session gone") { sessionAccount() == null }

        // The number of downloads so far; the wait below needs one more.
        val downloads = gateway.requests.count { it.startsWith("GET /api/configs/recordingrules") }
        RecordingRulesManager.requestDownload(false)
        AppHost.waitUntil("signed in again and downloaded", 60) {
            sessionAccount() != null && gateway.requests.count { it.startsWith("GET /api/configs/recordingrules") } > downloads
        }
    }
}
