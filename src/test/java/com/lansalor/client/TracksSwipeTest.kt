/*
 * Checks swipe-to-delete on the tracks list. Two recorded tracks give two rows, and a swipe asks
 * for confirmation. The positive button keeps the track; the negative one deletes the track and
 * its folder. swipe calls the list's ItemTouchHelper callback directly instead of simulating
 * touch, then waits for the question dialog.
 */
package com.lansalor.client

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.lansalor.client.fragments.TracksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TracksSwipeTest : AppTest() {
    /** A left swipe on the row, as the list's touch helper reports it. */
    private fun swipe(list: RecyclerView, row: Int) {
        // single fails unless the list has exactly one ItemTouchHelper among its item decorations.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reads the helper's private mCallback field by reflection to reach the swipe callback.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // The row's view holder must be bound, or the !! throws.
        callback.onSwiped(list.findViewHolderForAdapterPosition(row)!!, ItemTouchHelper.LEFT)
        AppHost.waitUntil("delete question") { AppHost.dialogMessage() == list.context.getString(R.string.tracks_delete_message) }
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun swipingARowAsksThenCancelKeepsItAndDeleteRemovesIt() {
        AppHost.holdRules(RULES_SQUARE)
        AppHost.returningUser()
        val main = AppHost.launch()
        AppHost.recordTrack(main, 5.0)
        AppHost.recordTrack(main, 5.001)
        AppHost.openFromMenu<TracksFragment>(main, R.id.button_menu_recordedtracks)
        val list = main.findViewById<RecyclerView>(R.id.tracks_list)
        AppHost.waitUntil("two rows") { list.childCount == 2 }

        swipe(list, 0)
        answer(Dialog.BUTTON_POSITIVE)  // Cancel
        // The swiped row must come back, and the database must still hold both tracks.
        AppHost.waitUntil("row back") { list.childCount == 2 }
        assertEquals(2, AppHost.tracks().size)

        // Row 0 is expected to show the newest track, so its uid is the one the delete must
        // remove.
        val newest = AppHost.tracks().maxByOrNull { it.created }!!
        swipe(list, 0)
        answer(Dialog.BUTTON_NEGATIVE)  // Delete
        // Checks both the adapter and the database, since the row and the stored track must both
        // be gone.
        AppHost.waitUntil("row removed") { list.adapter!!.itemCount == 1 && AppHost.tracks().size == 1 }
        assertFalse(AppHost.tracks().any { it.uid == newest.uid })
        // The track's folder, named by uid under tracksFolder, must be gone as well.
        assertFalse(File(DataManager.tracksFolder, newest.uid.toString()).exists())
    }
}
