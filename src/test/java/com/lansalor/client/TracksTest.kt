/*
 * Checks the tracks screen end to end. Two recorded tracks, one with two pictures and one with
 * one, are listed newest first with state, picture count and size. The screen also shows the last
 * upload time and a no-connection note. Show all must list every track, and Delete all must empty
 * both the database and the list. Finally the adapter gets an upload report for a track already
 * deleted, and the list must stay empty.
 */
package com.lansalor.client

import android.app.Dialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lansalor.client.fragments.TracksFragment
import com.lansalor.client.fragments.TracksRecyclerViewAdapter
import java.text.SimpleDateFormat
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TracksTest : AppTest() {
    /**
     * getChildAt indexes the laid-out children, so row matches the adapter position only while
     * every row is on screen, as with these two rows.
     */
    private fun rowTexts(list: RecyclerView, row: Int, vararg ids: Int) =
        ids.map { list.getChildAt(row).findViewById<TextView>(it).text.toString() }

    @Test
    fun theListShowsEveryTrackThenShowAllAndDeleteAll() {
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.recordTrack(main, 5.0, 5.001)
        AppHost.recordTrack(main, 5.002)
        // One day before now, stored as a Long under tracks_lastupload.
        val uploaded = System.currentTimeMillis() - 86_400_000L
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("tracks_lastupload", uploaded).commit()
        AppHost.openFromMenu<TracksFragment>(main, R.id.button_menu_recordedtracks)
        val list = main.findViewById<RecyclerView>(R.id.tracks_list)
        AppHost.waitUntil("two rows") { list.childCount == 2 }
        // The expected text uses a default SimpleDateFormat, so the screen must format the upload
        // time the same way.
        assertEquals(main.getString(R.string.tracks_lastupload, SimpleDateFormat().format(uploaded)),
            main.findViewById<TextView>(R.id.tracks_lastupload).apply { assertTrue(isShown) }.text.toString())

        // newest first
        assertEquals(listOf("Closed", "1 pictures"), rowTexts(list, 0, R.id.track_state, R.id.track_amount))
        assertEquals(listOf("Closed", "2 pictures"), rowTexts(list, 1, R.id.track_state, R.id.track_amount))
        // Only the unit is checked, since the byte count depends on the picture files.
        assertTrue(rowTexts(list, 1, R.id.track_size)[0].endsWith("B"))
        assertEquals("-", rowTexts(list, 0, R.id.track_last_created)[0])
        // only a cellular network here, and cellular upload is off
        assertEquals(main.getString(R.string.tracks_noconnection_message, main.getString(R.string.general_wifi)),
            main.findViewById<TextView>(R.id.tracks_noconnection).apply { assertTrue(isShown) }.text.toString())

        AppHost.click(main, R.id.btn_show_all)
        AppHost.waitUntil("all tracks dialog") { AppHost.dialogMessage()?.startsWith("Track: ") == true }
        val tracks = AppHost.tracks()
        // The dialog must have one line starting with "Track: " per track in the database.
        assertEquals(tracks.size, AppHost.dialogMessage()!!.lines().count { it.startsWith("Track: ") })
        ShadowDialog.getLatestDialog().dismiss()

        AppHost.click(main, R.id.btn_delete_all)
        // Here the positive button confirms the deletion, unlike the swipe dialog, where it
        // cancels.
        assertEquals(main.getString(R.string.tracks_delete_all_message), AppHost.dialogMessage())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil("no tracks left") { AppHost.tracks().isEmpty() && main.findViewById<TextView>(R.id.tracks_notracks).isShown }
        // The adapter itself must be empty, not just the on-screen children.
        assertEquals(0, list.adapter!!.itemCount)
        // an upload's report on a track that was listed comes after the delete
        (list.adapter as TracksRecyclerViewAdapter).onTrackUpload(tracks.first())
        // Idling the main looper runs any update the report posted, so the check below sees it. A
        // deleted track must not be added back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)
    }
}
