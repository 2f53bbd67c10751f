/*
 * Checks the low-storage path. After the storage monitor's first poll, raising the required free
 * storage to Int.MAX_VALUE must show the storage_low dialog. A recording started afterwards must
 * save no picture for an allowed fix and must give the storage reason when asked. The waits use
 * wall-clock time because the monitor polls on its own schedule.
 */
package com.lansalor.client

import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecorderStorageTest : AppTest() {
    @Test
    fun lessFreeStorageThanTheSettingShowsTheDialogAndRefusesPicturesFromStart() {
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser()
        val main = AppHost.launch()
        val firstPoll = System.currentTimeMillis() + 6000  // the monitor polls every 5 s
        // Six seconds, one more than the poll interval, ensures the monitor has polled at least
        // once before the setting changes.
        AppHost.waitUntil("the first storage poll") { System.currentTimeMillis() > firstPoll }
        // the user asks for more free megabytes than any disk has
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString(main.getString(R.string.pref_recording_storage_key), Int.MAX_VALUE.toString()).commit()
        AppHost.waitUntil("storage dialog") { AppHost.dialogMessage() == main.getString(R.string.storage_low) }
        ShadowDialog.getLatestDialog().dismiss()

        // the recorder, listening from Start on, hears the state at the monitor's next poll
        AppHost.click(main, R.id.button_start)
        AppHost.waitUntil("recording") { Recorder.isRecording && main.findViewById<View>(R.id.button_stop).isShown }
        // Another six seconds ensures a poll happens after Start, while the recorder is listening.
        val nextPoll = System.currentTimeMillis() + 6000
        AppHost.waitUntil("the next storage poll") { System.currentTimeMillis() > nextPoll }
        // (5, 5) is inside RULES_SQUARE, so only the storage state can keep this fix from becoming
        // a picture.
        AppHost.fix(5.0, 5.0)
        AppHost.waitUntil("no request pending") { Recorder.requests.isEmpty() }
        assertTrue(AppHost.savedPictures().isEmpty())
        // The refusal names storage, not the rules or the temperature.
        assertEquals("Not enough free storage available", AppHost.requestPicture()?.message)
    }
}
