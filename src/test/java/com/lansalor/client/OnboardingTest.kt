package com.lansalor.client

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val granted = arrayOf(Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.WAKE_LOCK,
        Manifest.permission.BLUETOOTH, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CAMERA,
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)

    private fun click(activity: Activity, id: Int) {
        val view = activity.findViewById<View>(id)
        assertTrue("view $id shown", view.isShown)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun welcomeScreensThenSignInOpenTheRecorder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        val welcome = AppHost.launch() as WelcomeActivity
        click(welcome, R.id.introduction_button_continue)
        click(welcome, R.id.usertermsconditions_button_accept)
        click(welcome, R.id.privacypolicy_button_continue)
        click(welcome, R.id.login_button_submit)
        val prefs = PreferenceManager.getDefaultSharedPreferences(welcome)
        assertTrue(prefs.getBoolean("introduction_read", false) && prefs.getBoolean("usertermsconditions_read", false)
                && prefs.getBoolean("privacypolicy_read", false))
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun returningUserGoesStraightToTheRecorder() {
        welcomeScreensThenSignInOpenTheRecorder()
        val main = AppHost.launch()
        assertTrue(main is MainActivity)
        assertTrue(main.findViewById<View>(R.id.button_start).isShown)
    }
}
