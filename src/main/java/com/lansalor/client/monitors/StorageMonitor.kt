/*
 * Polls the free space of DataManager.rootFolder every five seconds on its own thread and tells
 * listeners whether it has fallen below a megabyte limit taken from shared preferences.
 * requestListen keeps the listener list and, whenever its size changes, either pauses polling
 * (list empty) or calls start, which re-reads the limit, registers a preference listener that
 * keeps valueLimit current, and forces a report at the next poll. work does the comparison and
 * reports only when the too-low state flips or a report was forced. The thread starts on first
 * access to the object and loops without end, idling while paused. MainActivity.context must be
 * set before start, stop or the preference listener is created.
 */
package com.lansalor.client.monitors

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.lansalor.client.DataManager
import com.lansalor.client.R
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager
import java.io.File

object StorageMonitor : Runnable {
    interface StorageListener {
        fun onStorageChange(available : Int, isTooLow : Boolean)
    }

    /**
     * Guarded by the object lock, which requestListen and work both take.
     */
    private val listeners = arrayListOf<StorageListener>()
    /**
     * Starts true, so the thread idles until the first listener arrives; it is written under the
     * lock but read by the loop without it.
     */
    private var isPaused = true
    private var loop : Thread? = null

    private var folder : File? = null
    /**
     * Starts true, so a first poll that finds enough space flips it to false and reports.
     */
    private var isTooLow = true
    private var forceInform = true
    /**
     * -1 makes the first start() log the limit as changed.
     */
    private var valueLimit = -1

    /**
     * Runs on first access; rootFolder is read only here, so if it is null then, work returns
     * early on every poll.
     */
    init {
        LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "init", "")
        folder = DataManager.rootFolder
        loop = Thread(this)
        loop?.start()
    }

    @Synchronized
    fun requestListen(listener : StorageListener, add : Boolean){
        LogManager.log(LogManager.LEVEL.TRACE,"StorageMonitor", "requestListen", "${if(add) "Add" else "Remove"} ${listener.javaClass.simpleName} ")
        // Size before the change, so a duplicate add or a remove of an unknown listener changes
        // nothing and triggers neither start nor stop.
        val amount = listeners.size
        if(add){
            if(!listeners.contains(listener)) listeners.add(listener)
        }
        else{
            if(listeners.contains(listener)) listeners.remove(listener)
        }
        var list = ""
        listeners.forEachIndexed { i, l ->
            if(i > 0) list += ", "
            list += l.javaClass.simpleName
        }
        LogManager.log(LogManager.LEVEL.DEBUG,"StorageMonitor","requestListen", "($list) ${if(add) "Added" else "Removed"} ${listener.javaClass.simpleName}")
        // For example, 1 to 0 listeners pauses polling, while 0 to 1, 1 to 2 or 2 to 1 calls start
        // again.
        if(amount != listeners.size){
            LogManager.log(LogManager.LEVEL.DEBUG,"StorageMonitor","requestListen", "$amount > ${listeners.size}")
            if(listeners.isEmpty()){
                stop()
            }
            else {
                start()
            }
        }
    }

    private fun start(){
        LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "start", "")
        val context = MainActivity.context!!
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        pref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        val keyStorage = context.getString(R.string.pref_recording_storage_key)
        val defaultStorage = context.getString(R.string.pref_recording_storage_default)
        // The limit is stored as a string in megabytes; toInt throws if it is not a whole number.
        val valueLimitNew = pref.getString(keyStorage, defaultStorage)!!.toInt()
        // Each start forces a report at the next poll, so a listener just added hears the
        // current state.
        forceInform = true
        if(valueLimitNew != valueLimit){
            LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "start", "$valueLimitNew")
        }
        valueLimit = valueLimitNew
        isPaused = false
    }

    private fun stop(){
        LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "stop", "")
        isPaused = true
        val context = MainActivity.context!!
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        pref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    /**
     * Kept in a field because SharedPreferences holds only a weak reference to registered
     * listeners; the key is resolved once when this object is built.
     */
    private val onSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener{
        val keyStorage = MainActivity.context!!.getString(R.string.pref_recording_storage_key)

        override fun onSharedPreferenceChanged(pref: SharedPreferences?, key: String?) {
            if(keyStorage == key){
                LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "onSharedPreferenceChangeListener", "$key")
                val defaultStorage = MainActivity.context!!.getString(R.string.pref_recording_storage_default)
                // Written without the lock; the next poll uses the new limit.
                valueLimit = pref!!.getString(key, defaultStorage)!!.toInt()
            }
        }
    }

    override fun run() {
        LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "run", "")
        while(true){
            if(!isPaused){
                work()
            }
            // The sleep also runs while paused, so the first poll after start can come up to five
            // seconds later.
            Thread.sleep(5000)
        }
    }

    /**
     * Synchronized with requestListen, so listeners change and forceInform is set only between
     * polls.
     */
    @Synchronized
    fun work() {
        LogManager.log(LogManager.LEVEL.TRACE, "StorageMonitor", "work", "")
        if(folder == null) return
        // Bytes divided by 1,000,000 gives decimal megabytes, e.g. 2,500,000,000 bytes is 2500.0;
        // with a limit of 3000 that counts as too low.
        val space = folder!!.freeSpace / 1000000f
        var doInform = forceInform
        // Space exactly equal to the limit counts as enough.
        if(space < valueLimit){
            if(!isTooLow){
                isTooLow = true
                doInform = true
            }
        }
        else{
            if(isTooLow) {
                isTooLow = false
                doInform = true
            }
        }
        if(doInform){
            LogManager.log(LogManager.LEVEL.INFO, "StorageMonitor", "work", "Inform $space $isTooLow")
            // Listeners run on the monitor thread while it holds the lock; the space is truncated,
            // so 2500.7 is reported as 2500.
            listeners.forEach { listener -> listener.onStorageChange(space.toInt(), isTooLow) }
        }
        // Cleared after every poll, so later reports come only when the state crosses the limit.
        forceInform = false
    }
}
