/*
 * Checks LogManager's filter parsing and its cleanup of old day files. Filters are
 * semicolon-separated name=LEVEL pairs with * as the default. Pairs with an unknown level or no
 * "=" are skipped, and the next set call replaces all named filters. Housekeeping deletes files
 * dated more than CLEAN_DAYS ago and keeps newer ones.
 */
package com.lansalor.client

import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class LogManagerTest {
    @Test
    fun filtersByClassAndLevelAndHousekeepingOfOldFiles() {
        // persisting turned off while no file is open makes no file
        LogManager.persist = false
        // With persisting off and no file open, getLogFiles lists nothing.
        assertEquals(emptyList<String>(), LogManager.getLogFiles().map { it.name })

        LogManager.set("Recorder=TRACE;Uploader=bogus;broken;*=WARNING")
        assertTrue(LogManager.isEnabled(LEVEL.TRACE, "Recorder"))
        assertFalse("an unknown level is skipped", LogManager.isEnabled(LEVEL.INFO, "Uploader"))
        assertTrue(LogManager.isEnabled(LEVEL.WARNING, "Uploader"))
        assertFalse(LogManager.isEnabled(LEVEL.DEBUG, "Other"))
        // FATAL passes the WARNING threshold while DEBUG does not, so levels are compared by rank.
        assertTrue(LogManager.isEnabled(LEVEL.FATAL, "Other"))
        LogManager.set("*=ERROR")
        assertFalse("named filters are replaced", LogManager.isEnabled(LEVEL.TRACE, "Recorder"))
        assertFalse(LogManager.isEnabled(LEVEL.WARNING, "Other"))

        val folder = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs")
        val day = SimpleDateFormat("yyyyMMdd")
        // The old file is dated CLEAN_DAYS + 1 days back and the recent one CLEAN_DAYS - 1, at
        // 86,400,000 ms a day. For example, if CLEAN_DAYS were 7, that would be 8 days against 6.
        val old = File(folder, day.format(System.currentTimeMillis() - (LogManager.CLEAN_DAYS + 1) * 86_400_000L) + ".log")
        val recent = File(folder, day.format(System.currentTimeMillis() - (LogManager.CLEAN_DAYS - 1) * 86_400_000L) + ".log")
        old.writeText("old")
        recent.writeText("recent")
        LogManager.housekeeping()
        // Today's file is left out of the comparison, so the check holds whether or not one
        // exists.
        assertEquals(listOf(recent.name), LogManager.getLogFiles().map { it.name }.filter { it != day.format(System.currentTimeMillis()) + ".log" })
    }
}
