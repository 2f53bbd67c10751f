/*
 * Checks that five quick taps on the help screen's toolbar share the app's zipped logs. Log
 * persistence is switched on in preferences before the returning user is set up and the app
 * launched. The test then reads the started chooser, the send intent it wraps and its stream URI.
 * Finally it opens logs.zip in the external files folder and checks that it holds a non-empty
 * entry for today's log.
 */
package com.lansalor.client

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.lansalor.client.fragments.HelpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class HelpLogsTest : AppTest() {
    @Test
    fun fiveQuickTapsOnTheToolbarSendTheZippedLogs() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the value is stored before the app is launched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_logging_persist_key), true).commit()
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.openFromMenu<HelpFragment>(main, R.id.button_menu_help)
        val toolbar = main.findViewById<Toolbar>(R.id.help_toolbar)
        // The five clicks run back to back with no looper idling between them. Idling once
        // afterwards runs whatever they posted before the started activity is read.
        repeat(5) { toolbar.performClick() }
        shadowOf(Looper.getMainLooper()).idle()

        val chooser = shadowOf(main).nextStartedActivity
        // The started activity is the chooser; the real send intent is wrapped in its
        // EXTRA_INTENT, and !! fails the test if it is missing.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lansalor.client.acc.debug.provider/external_files/logs.zip", uri.toString())
        // Day files are named by year, month and day as eight digits plus ".log".
        val today = SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()) + ".log"
        ZipFile(File(app.getExternalFilesDir(null), "logs.zip")).use { zip ->
            assertTrue(zip.getEntry(today).size > 0)
        }
    }
}
