/*
 * Checks that the upload environment preference selects the gateway host, starting at HOST_ACC.
 * Switching it to "0" must select HOST_PRD, clear the rules hash and lead to a fresh download.
 */
package com.lansalor.client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesEnvironmentTest : GatewayTest() {
    @Test
    fun theEnvironmentPicksTheGatewayAndAChangeResetsTheRules() {
        AppHost.onWifi()
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.waitUntil("rules downloaded", 60) { RecordingRulesManager.rules.hash.isNotEmpty() }
        assertEquals(Communicator.HOST_ACC, Communicator.host)

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString(main.getString(R.string.pref_upload_environment_key), "0").commit()
        // These checks run right after commit with no wait, so the host switch and the rules reset
        // must follow the preference change at once.
        assertEquals(Communicator.HOST_PRD, Communicator.host)
        assertEquals("", RecordingRulesManager.rules.hash)
        AppHost.waitUntil("rules downloaded from production", 60) { RecordingRulesManager.rules.hash.isNotEmpty() }
    }
}
