package com.lansalor.client

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderStorageTest : AppTest() {
    @Test
    fun lessFreeStorageThanTheSettingShowsTheDialogAndRefusesPictures() {
        val main = AppHost.recording()
        val firstPoll = System.currentTimeMillis() + 6000  // the monitor polls every 5 s
        AppHost.waitUntil("the first storage poll") { System.currentTimeMillis() > firstPoll }
        // the user asks for more free megabytes than any disk has
        PreferenceManager.getDefaultSharedPreferences(main).edit()
            .putString(main.getString(R.string.pref_recording_storage_key), Int.MAX_VALUE.toString()).commit()
        AppHost.waitUntil("storage dialog") { AppHost.dialogMessage() == main.getString(R.string.storage_low) }
        assertEquals("Not enough free storage available", AppHost.requestPicture()?.message)
        assertTrue(AppHost.savedPictures().isEmpty())
    }
}
