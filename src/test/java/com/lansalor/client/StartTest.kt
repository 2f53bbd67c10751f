/*
 * Checks that a fresh install, with no returning-user setup and no AppTest base, opens
 * WelcomeActivity with Continue as its only visible text.
 */
package com.lansalor.client

import com.lansalor.client.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallLandsOnTheIntroduction() {
        val activity = AppHost.launch()
        assertTrue(activity is WelcomeActivity)
        assertEquals(listOf("[Continue]"), AppHost.visibleTexts(activity))
        assertTrue(activity.findViewById<android.view.View>(R.id.introduction_button_continue).isShown)
    }
}
