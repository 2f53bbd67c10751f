/*
 * Checks that with background recording on, the app's service runs in the foreground with a
 * recording notification and keeps the recorder taking pictures while the activity is paused. It
 * then checks that quitting from the menu stops the service, removes the notification, finishes
 * the activity and closes the track. AppHost.runServices plays the system's part after each step
 * that starts or stops the service. The last fix shows that no picture is added once the track is
 * closed.
 */
package com.lansalor.client

import android.app.NotificationManager
import androidx.preference.PreferenceManager
import com.lansalor.client.model.db.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest : AppTest() {
    @Test
    fun withBackgroundRecordingTheServiceKeepsRecordingAndQuitEndsTheRecordingAndTheService() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_recording_background_key), true).commit()
        AppHost.holdRules(RULES_SQUARE)
        val main = AppHost.recording()
        // runServices creates and starts the service the app asked for, so AppService.instance is
        // set before it is read.
        AppHost.runServices()
        val service = AppService.instance!!
        assertEquals(AppService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppHost.waitUntil("recording notification") {
            notifications.getNotification(AppService.NOTIFICATION_ID)?.extras?.getString("android.title") == app.getString(R.string.notification_title_recording)
        }

        AppHost.controller.pause()
        // The recorder's private parent field is read by reflection to prove the service, not the
        // paused activity, owns the recorder.
        val parent = Recorder::class.java.getDeclaredField("parent").apply { isAccessible = true }.get(Recorder)
        assertTrue("the service is the recorder's parent", parent === service)
        AppHost.picture(5.0, 5.0)
        assertTrue("the recorder kept recording", Recorder.isRecording)
        assertEquals(1, AppHost.savedPictures().size)
        AppHost.controller.resume()

        AppHost.click(main, R.id.button_menu)
        AppHost.click(main, R.id.button_menu_quit)
        // runServices destroys the service the app stopped, so the checks below see it gone.
        AppHost.runServices()
        assertNull(AppService.instance)
        assertNull(notifications.getNotification(AppService.NOTIFICATION_ID))
        assertTrue(main.isFinishing)
        AppHost.controller.pause()
        AppHost.waitUntil("recording ended") { !Recorder.isRecording && Recorder.requests.isEmpty() }
        AppHost.controller.stop().destroy()
        assertEquals(Track.TrackState.CLOSED.value, AppHost.tracks().single().state)
        // A fix 0.001 degrees north after the track is closed must not add a picture; the count
        // stays at one.
        AppHost.fix(5.001, 5.0)
        AppHost.waitUntil("no request pending") { Recorder.requests.isEmpty() }
        assertEquals(1, AppHost.savedPictures().size)
    }
}
