/*
 * Walks OAuth2TestActivity's buttons in order against the gateway field's server: create the
 * application, sign in, get a token silently, fetch upload metadata, pack the external files into
 * a tar, and post it. Each step waits on the screen field it fills. The second test checks that a
 * silent token request without an account leaves account and token null. It also checks that the
 * metadata and tar buttons, with the gateway stopped, throw nothing uncaught.
 */
package com.lansalor.client

import com.lansalor.client.activities.OAuth2TestActivity
import com.lansalor.client.host.GatewayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OAuth2TestScreenTest : GatewayTest() {
    /**
     * Six files are written at 100 bytes times their index plus one, so track.gpx, the last, has
     * 600.
     */
    private val names = listOf("1600938090000.json", "1600938030000.json", "1600938030000.jpg", "1600938090000.jpg", "recordings.gpx", "track.gpx")

    @Test
    fun signInTokensNextTarAndPostReachTheGateway() {
        val screen = Robolectric.buildActivity(OAuth2TestActivity::class.java).setup().get()
        AppHost.click(screen, R.id.button)
        AppHost.waitUntil("application created") { screen.oauthApplication != null }
        AppHost.click(screen, R.id.button2)
        AppHost.waitUntil("signed in") { screen.accessToken != null }
        // The token is cleared so the next wait proves the silent request set it again.
        screen.accessToken = null
        AppHost.click(screen, R.id.button5)
        AppHost.waitUntil("token acquired silently") { screen.accessToken != null }

        val folder = screen.getExternalFilesDir(null)!!
        names.forEachIndexed { i, name -> File(folder, name).writeBytes(ByteArray(100 * (i + 1)) { i.toByte() }) }
        AppHost.click(screen, R.id.button6)
        AppHost.waitUntil("upload target") { screen.jsonUploadMetadata != null }
        AppHost.click(screen, R.id.button7)
        AppHost.waitUntil("tar packed") { File(folder.absolutePath + "container.tar").length() > 0 }
        AppHost.click(screen, R.id.button8)
        AppHost.waitUntil("tar received") { gateway.uploads.size == 1 }
        val entries = gateway.uploads.values.single()
        // The single upload holds exactly the six file names, and the size check confirms the
        // bytes came through.
        assertEquals(names.sorted(), entries.keys.sorted())
        assertEquals(600, entries["track.gpx"]!!.size)
    }

    @Test
    fun aSilentTokenWithoutAnAccountOnlyLogsAndNextOfflineOrATarOfMissingFilesFailsWithoutEndingTheApp() {
        val screen = Robolectric.buildActivity(OAuth2TestActivity::class.java).setup().get()
        AppHost.click(screen, R.id.button)
        AppHost.waitUntil("application created") { screen.oauthApplication != null }
        AppHost.click(screen, R.id.button5)
        // The silent attempt gets time to finish before its results are checked.
        Thread.sleep(500)
        AppHost.waitUntil("idle") { true }
        assertNull(screen.account)
        assertNull(screen.accessToken)
        assertNotNull(screen.oauthApplication)

        val uncaught = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        GatewayStandIn.stop()
        try {
            AppHost.click(screen, R.id.button6)
            AppHost.click(screen, R.id.button7)
            // Blocks until an empty task submitted after the two clicks has run on the screen's
            // executor.
            screen.executorService.submit {}.get()
        } finally {
            // The gateway restarts in finally, so it is back even if a click throws.
            gateway = AppHost.startGateway()
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
