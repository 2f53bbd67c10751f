/*
 * Filters log calls by class and level, writes passing lines to Android logcat and, while persist
 * is on, appends them with a time stamp to one file per day in the app's external "logs" folder.
 * Filters and the persist flag are loaded from shared preferences when the object is first used,
 * and set() can replace the filters later. Each time a day file is opened, a background
 * housekeeping pass deletes files older than CLEAN_DAYS. zip() packs the current log files into
 * one archive. Both date formats are locked around every use here, since SimpleDateFormat is not
 * thread-safe.
 */
package com.lansalor.client.utils

import android.util.Log
import androidx.preference.PreferenceManager
import com.lansalor.client.R
import com.lansalor.client.ThisApplication
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LogManager {

    val CLEAN_DAYS = 7

    val SDF_YYYYMMDD = SimpleDateFormat("yyyyMMdd")

    val SDF_HHMMSS = SimpleDateFormat("HH:mm:ss")

    /**
     * Declaration order sets severity: a lower ordinal is more severe, so a message passes a
     * filter when level <= filter.level. For example, WARNING passes a DEBUG filter but TRACE does
     * not.
     */
    enum class LEVEL {
        FATAL,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        TRACE,
    }

    /**
     * With its defaults, a filter is a catch-all "*" at DEBUG.
     */
    class Filter() {
        var name = "*"
        var level = LEVEL.DEBUG
    }

    // The last entry is always the catch-all "*" filter
    private var filters = MutableList<Filter>(1) { Filter() }

    private val folder = File(ThisApplication.instance.getExternalFilesDir(null), "logs")

    private var fos: FileOutputStream? = null

    private var fileName: String = ""

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ThisApplication.instance)

    /**
     * Turning this off closes the open file. Turning it on opens nothing until the next log call.
     */
    var persist = false
        set(v) {
            field = v
            if (!v) {
                close()
            }
        }

    @Throws(IOException::class)
    private fun getFos() : FileOutputStream? {
        val fileNameThis = synchronized(SDF_YYYYMMDD) { SDF_YYYYMMDD.format(System.currentTimeMillis()) } + ".log"
        // The stream is reused until the day-based name changes or close() clears fileName, and
        // only then is the next day's file opened.
        if (fileNameThis == fileName && fos != null) return fos
        fos?.close()
        val file = File(folder, fileNameThis)
        if (!file.exists()) file.createNewFile()
        fos = FileOutputStream(file, true)
        fileName = fileNameThis
        GlobalScope.launch {
            housekeeping()
        }
        return fos
    }

    fun close() {
        fos?.close()
        fos = null
        fileName = ""
    }

    fun set(specsConcatenated: String) {
        // Drops every filter but the last, so the catch-all survives and keeps its previous level
        // unless the spec sets "*".
        for (i in filters.size-2 downTo 0) filters.removeAt(i)
        // A spec such as "a=TRACE;*=WARNING" inserts a filter for "a" before the catch-all and
        // sets the catch-all to WARNING. Entries without exactly one '=' are skipped, and unknown
        // levels are logged and skipped.
        for (it in specsConcatenated.split(',', ';')) {
            val tokens = it.split('=')
            if (tokens.size != 2) continue
            val filter = Filter()
            filter.name = tokens[0]
            try {
                filter.level = LEVEL.valueOf(tokens[1].toUpperCase())
            } catch (e: Exception) {
                log(LEVEL.WARNING, filter::class.java.name, "set", "$it: $e")
                continue
            }
            if ("*" == filter.name)
                filters[filters.size-1].level = filter.level
            else
                filters.add(filters.size-1, filter)
        }
        log(LEVEL.INFO, this::class.java.name, "set", "${filters.size} filters")
        for (i in 0..filters.size-1)
            log(LEVEL.INFO, this::class.java.name, "set", "${filters[i].name}:${filters[i].level}")
    }

    fun isEnabled(level: LEVEL, clazz: String) : Boolean {
        var pass = false
        // A message passes if any matching filter allows it, and the catch-all matches every
        // class. So a class filter can only widen output: with the catch-all at DEBUG and class X
        // at ERROR, a DEBUG message from X still passes.
        for (filter in filters) {
            if (filter.name != "*" && clazz != filter.name) continue
            if (level <= filter.level) pass = true
        }
        return pass
    }

    fun log(level: LEVEL, clazz: String, method: String, msg: String) {
        val pass = isEnabled(level, clazz)
        if (!pass) return
        val logLine = "$level $clazz.$method: $msg"
        when (level) {
            LEVEL.FATAL -> Log.e("APP_LANSALOR", logLine)
            LEVEL.ERROR -> Log.e("APP_LANSALOR", logLine)
            // Warnings go to the error stream, and TRACE goes to the verbose stream.
            LEVEL.WARNING -> Log.e("APP_LANSALOR", logLine)
            LEVEL.INFO -> Log.i("APP_LANSALOR", logLine)
            LEVEL.DEBUG -> Log.d("APP_LANSALOR", logLine)
            else -> Log.v("APP_LANSALOR", logLine)
        }
        if (!persist) return
        val fos = getFos()
        fos?. apply {
            write((synchronized(SDF_HHMMSS) { SDF_HHMMSS.format(System.currentTimeMillis()) } + " " + logLine + "\r\n").toByteArray())
        }
    }

    fun getLogFiles() : Array<File> {
        return folder.listFiles()?.sortedBy { it.name }?.toTypedArray() ?: arrayOf<File>()
    }

    fun housekeeping() {
        val files = getLogFiles()
        var count = 0
        // 7*24*3600*1000 = 604,800,000 ms, which still fits in an Int before it is subtracted from
        // the Long time.
        val dateClean = System.currentTimeMillis() - CLEAN_DAYS * 24*3600*1000
        for (file in files) {
            // The text before ".log" is parsed as the file's date at midnight, so a file is
            // deleted once that midnight is more than seven days in the past.
            val date = synchronized(SDF_YYYYMMDD) { SDF_YYYYMMDD.parse(file.name.substring(0, file.name.indexOf(".log"))) }
            if (date.time < dateClean) {
                file.delete()
                count++
            }
        }
        if (count > 0) log(LEVEL.INFO, this::class.java.name, "housekeeping", "Deleted $count files")
        else log(LEVEL.DEBUG, this::class.java.name, "housekeeping", "No files deleted")
    }

    @Throws(IOException::class)
    fun zip(zipFile: File) {
        val BUFFER = 1_000_000
        val logFiles = getLogFiles()
        val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile)))
        try {
            val data = ByteArray(BUFFER)
            for (logFile in logFiles) {
                val name = logFile.name
                val fi = FileInputStream(logFile)
                val origin = BufferedInputStream(fi, BUFFER)
                try {
                    val entry = ZipEntry(name.substring(name.lastIndexOf("/") + 1))
                    out.putNextEntry(entry)
                    var count: Int
                    // Copies the file in chunks of up to BUFFER bytes until read returns -1.
                    while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                        out.write(data, 0, count)
                    }
                } finally {
                    origin.close()
                }
            }
        } finally {
            out.close()
        }
    }

    init {
        if (!folder.exists()) folder.mkdir()
        val filtersConcatenated: String = sharedPreferences.getString(
            ThisApplication.instance.getString(R.string.pref_logging_filter_key),
            ThisApplication.instance.getString(R.string.pref_logging_filter_default)
        )!!
        // Resets the catch-all to DEBUG before the saved filter spec is applied.
        filters.set(0, Filter())
        set(filtersConcatenated)
        // The default is stored as a string and parsed into a boolean.
        persist = sharedPreferences.getBoolean(
            ThisApplication.instance.getString(R.string.pref_logging_persist_key),
            ThisApplication.instance.getString(R.string.pref_logging_persist_default).toBoolean()
        )
    }
}
