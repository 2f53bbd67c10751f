/*
 * Tells listeners whether the device's thermal status is below the build-set threshold
 * THERMAL_STATUS, using PowerManager thermal status callbacks, which need API 29. requestListen
 * keeps the listener list, and when its size changes it either unregisters from PowerManager (list
 * empty) or calls start. start pushes the current status to all listeners at once, so a new
 * listener learns the state without waiting, and registers with PowerManager only once, tracked by
 * isListening. MainActivity.context must be set when the object is first accessed.
 */
package com.lansalor.client.monitors

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi
import com.lansalor.client.BuildConfig
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager

@RequiresApi(Build.VERSION_CODES.Q)
object ThermalStatusMonitor : PowerManager.OnThermalStatusChangedListener {
    /**
     * Any status numerically at or above this value counts as not thermally OK.
     */
    val THERMAL_STATUS = BuildConfig.THERMAL_STATUS


    private val powerManager : PowerManager
    /**
     * Prevents registering this object with PowerManager twice, or removing it when it was never
     * added.
     */
    private var isListening = false

    private val listeners = arrayListOf<ThermalStatusChangeListener>()
    interface ThermalStatusChangeListener {
        fun onThermalStatusChange(isThermallyOk : Boolean)
    }

    init {
        LogManager.log(LogManager.LEVEL.INFO, "ThermalStatusMonitor", "init", "")
        val context = MainActivity.context!!
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    @Synchronized
    fun requestListen(listener : ThermalStatusChangeListener, add : Boolean){
        LogManager.log(LogManager.LEVEL.TRACE,"ThermalStatusMonitor", "requestListen", "${if(add) "Add" else "Remove"} ${listener.javaClass.simpleName} ")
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
        LogManager.log(LogManager.LEVEL.DEBUG,"ThermalStatusMonitor","requestListen", "($list) ${if(add) "Added" else "Removed"} ${listener.javaClass.simpleName}")
        if(amount != listeners.size){
            LogManager.log(LogManager.LEVEL.DEBUG,"ThermalStatusMonitor","requestListen", "$amount > ${listeners.size}")
            if(listeners.isEmpty()){
                stop()
            }
            else {
                start()
            }
        }
    }

    private fun start(){
        LogManager.log(LogManager.LEVEL.INFO, "ThermalStatusMonitor", "start", "")
        // Sent to every listener, not only a newly added one, and on each size change that leaves
        // the list non-empty.
        onThermalStatusChanged(powerManager.currentThermalStatus)
        if(isListening) return
        isListening = true
        powerManager.addThermalStatusListener(this)
    }

    private fun stop(){
        LogManager.log(LogManager.LEVEL.INFO, "ThermalStatusMonitor", "stop", "")
        if(!isListening) return
        isListening = false
        powerManager.removeThermalStatusListener(this)
    }

    override fun onThermalStatusChanged(status: Int) {
        var isThermallyOk = true
        // For example, if the threshold were THERMAL_STATUS_SEVERE, MODERATE would report OK and
        // SEVERE or higher would report not OK.
        if(status < THERMAL_STATUS){
            LogManager.log(LogManager.LEVEL.INFO, "ThermalStatusMonitor", "onThermalStatusChanged", "$status (${getStatusText(status)})")
        }
        else {
            LogManager.log(LogManager.LEVEL.WARNING,
                "ThermalStatusMonitor",
                "onThermalStatusChanged",
                "$status (${getStatusText(status)}). Will apply restrictions."
            )
            isThermallyOk = false
        }
        // Every callback is forwarded, even when the OK flag has not changed since the last one.
        listeners.forEach { listener -> listener.onThermalStatusChange(isThermallyOk)  }
    }

    /**
     * Gives a readable name for logging; values outside the platform constants fall through to
     * UNKNOWN with the raw number.
     */
    fun getStatusText(status: Int) : String {
        return when(status){
            PowerManager.THERMAL_STATUS_NONE -> "NONE"
            PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
            PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
            PowerManager.THERMAL_STATUS_SEVERE ->  "SEVERE"
            PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
            else -> "UNKNOWN ($status)"
        }
    }
}
