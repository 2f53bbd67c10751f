package com.lansalor.client.monitors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.model.app.Orientation
import com.lansalor.client.utils.LogManager
import com.lansalor.client.utils.LogManager.LEVEL.DEBUG
import com.lansalor.client.utils.LogManager.LEVEL.INFO
import com.lansalor.client.utils.LogManager.LEVEL.TRACE
import com.lansalor.client.utils.LogManager.LEVEL.WARNING

/**
 * OrientationMonitor is responsible for determining the rotational posture of the device
 * (pitch and roll) and notifying listeners whether the device is being held level
 * within a certain range.
 *
 * A device is defined as "horizon level" when its pitch is between -15 and +15 degrees,
 * and its roll is between -5 and +5 degrees of level.
 */
object OrientationMonitor : SensorEventListener {

    /**
     * Defines possible states for an axis (pitch or roll).
     */
    enum class HorizonState {
        BAD, GOOD
    }

    /**
     * Represents data for a single axis (pitch or roll).
     */
    class AxisData {
        var angle = 0
        var state = HorizonState.GOOD
        /**
         * True only when state differs from the previous processed sample of the same axis.
         */
        var isStateChanged = false

        override fun toString(): String {
            return "$angle $state $isStateChanged"
        }
    }

    /**
     * Interface for reporting changes in horizon state.
     */
    interface HorizonStateChangeListener {
        fun onHorizonStateChange(pitch: AxisData, roll: AxisData)
    }

    /**
     * Time of the last sample that passed the throttle. It starts at 0, so the first reliable
     * sample is always processed.
     */
    var msHorizonPitchProcessed: Long = 0
    var surfaceRotation = 0
    private var mUtcMillis: Long = 0

    /**
     * Holds the first three rotation-vector values; getRotationMatrixFromVector derives the scalar
     * part from them.
     */
    private val mOrientationReading = FloatArray(3)
    private val mRotationMatrix = FloatArray(9)
    private val mRotationMatrixAdjusted = FloatArray(9)
    private val mOrientationAngles = FloatArray(3)
    private val listeners = ArrayList<HorizonStateChangeListener>()
    private val mSensorManager: SensorManager
    private val mDisplayManager: DisplayManager
    private val display: Display
    var pitch = AxisData()
    var roll = AxisData()

    // Tunable Settings
    private const val HORIZON_PITCH_RANGE = 15
    private const val HORIZON_ROLL_RANGE = 5
    private val THROTTLE_MS = 100
    private val type = Sensor.TYPE_ROTATION_VECTOR // or TYPE_GAME_ROTATION_VECTOR for sensor fusion without magnetometer

    init {
        LogManager.log(INFO, "OrientationMonitor", "init", "")
        // Requires MainActivity.context to be set before the first access to this object;
        // otherwise initialization throws.
        mSensorManager = MainActivity.context!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mDisplayManager = MainActivity.context!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val mWindowManager = MainActivity.context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The display is captured once; its rotation is read again on every display change.
        this.display = mWindowManager.defaultDisplay
    }

    /**
     * Registers or unregisters a listener to receive horizon state updates.
     */
    @Synchronized
    fun requestListen(
        listener: HorizonStateChangeListener,
        add: Boolean,
    ) {
        LogManager.log(TRACE, "OrientationMonitor", "requestListen", "${if (add) "Add" else "Remove" } ${listener::class.java.simpleName} ")
        val amount = listeners.size
        if (add) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        } else {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
        var s = ""
        listeners.forEachIndexed { i, l ->
            if (i > 0) {
                s += ", "
            }
            s += l::class.java.simpleName
        }
        LogManager.log(DEBUG, "OrientationMonitor", "requestListen", "($s) ${if (add) "Added" else "Removed" } ${listener::class.java.simpleName}")
        if (amount != listeners.size) {
            LogManager.log(DEBUG, "OrientationMonitor", "requestListen", "$amount > ${listeners.size}")
            if (listeners.isEmpty()) {
                stop()
            } else {
                start()
            }
        }
    }

    /**
     * Starts listening for sensor updates and display changes.
     */
    private fun start() {
        LogManager.log(INFO, "OrientationMonitor", "start", "")
        // Samples arrive at the fastest rate; THROTTLE_MS limits how often they are evaluated.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_FASTEST)
        // A null handler means the callbacks run on the calling thread's looper.
        mDisplayManager.registerDisplayListener(displayListener, null)
        // The rotation is read immediately because the display listener only reports later
        // changes.
        determineSurfaceRotation()
    }

    /**
     * Stops listening for sensor updates and display changes.
     */
    private fun stop() {
        LogManager.log(INFO, "OrientationMonitor", "stop", "")
        mSensorManager.unregisterListener(this)
        mDisplayManager.unregisterDisplayListener(displayListener)
    }

    /**
     * Called when the sensor accuracy changes. Only logs the event.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        LogManager.log(DEBUG, "OrientationMonitor", "onAccuracyChanged", "")
    }

    /**
     * Processes sensor data to calculate device orientation.
     * At most once per [THROTTLE_MS] it evaluates pitch and roll and notifies listeners
     * with the newly computed axis data, which then replaces the current one.
     */
    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        // Unreliable samples are dropped without touching the reading or the timestamps.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            LogManager.log(WARNING, "OrientationMonitor", "onSensorChanged", "SENSOR_STATUS_UNRELIABLE")
        } else {
            // Updated for every reliable event, including ones of another sensor type, and used as
            // the timestamp by getOrientation.
            mUtcMillis = System.currentTimeMillis()
            if (type == event.sensor.type) {
                System.arraycopy(event.values, 0, mOrientationReading, 0, mOrientationReading.size)
                // This is a strict comparison. For example, if the last processed sample was at
                // 1000 ms, the next one is processed only after 1100 ms.
                if (msHorizonPitchProcessed + THROTTLE_MS < mUtcMillis) {
                    msHorizonPitchProcessed = mUtcMillis
                    val orientation = getOrientation()

                    val pitchNew = AxisData()
                    pitchNew.angle = orientation.pitch
                    // The range is inclusive: -15 and 15 both count as GOOD.
                    pitchNew.state = if (orientation.pitch in -HORIZON_PITCH_RANGE..HORIZON_PITCH_RANGE) HorizonState.GOOD else HorizonState.BAD
                    pitchNew.isStateChanged = pitch.state != pitchNew.state

                    val rollNew = AxisData()
                    // Roll must sit near ±90. With ROTATION_90, roll -88 gives -88 + 90 = 2, which
                    // is within ±5 and so GOOD. For every other rotation, roll 92 gives 92 - 90 =
                    // 2, which is also GOOD.
                    val goal = if (surfaceRotation == Surface.ROTATION_90) 90 else -90
                    rollNew.angle = orientation.roll
                    rollNew.state = if ((orientation.roll + goal) in -HORIZON_ROLL_RANGE..HORIZON_ROLL_RANGE) HorizonState.GOOD else HorizonState.BAD
                    rollNew.isStateChanged = roll.state != rollNew.state

                    // Listeners receive the axes just computed.
                    listeners.forEach {
                        it.onHorizonStateChange(pitchNew, rollNew)
                    }

                    // New objects replace the old ones instead of being mutated, so AxisData
                    // handed to listeners keeps its values.
                    pitch = pitchNew
                    roll = rollNew
                }
            } else {
                LogManager.log(DEBUG, "OrientationMonitor", "onSensorChanged", "Skip fp type ${event.sensor.type}")
            }
        }
    }

    /**
     * Returns the latest computed device orientation (pitch, roll, azimuth).
     */
    @Synchronized
    fun getOrientation(): Orientation {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mOrientationReading)
        // Remapping X/Z makes the angles relative to the device held upright rather than lying
        // flat.
        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrixAdjusted)
        SensorManager.getOrientation(mRotationMatrixAdjusted, mOrientationAngles)
        // SensorManager.getOrientation gives radians: index 0 azimuth, 1 pitch (sign flipped
        // here), 2 roll. toInt() truncates toward zero, so 14.9° becomes 14.
        return Orientation(
            mUtcMillis,
            Math.toDegrees(mOrientationAngles[0].toDouble()).toInt(),
            Math.toDegrees(-mOrientationAngles[1].toDouble()).toInt(),
            Math.toDegrees(mOrientationAngles[2].toDouble()).toInt(),
        )
    }

    /**
     * Listens for display rotation changes and updates surface orientation.
     */
    private val displayListener: DisplayManager.DisplayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
            }
            override fun onDisplayRemoved(displayId: Int) {
            }
            override fun onDisplayChanged(displayId: Int) {
                LogManager.log(TRACE, "OrientationMonitor", "displayListener", "onDisplayChanged")
                determineSurfaceRotation()
            }
        }

    /**
     * Reads and logs the current rotation of the display surface.
     */
    private fun determineSurfaceRotation() {
        LogManager.log(TRACE, "OrientationMonitor", "determineSurfaceRotation", "")
        var label = ""
        // A rotation outside the four constants leaves the label empty but is still stored.
        when (display.rotation) {
            Surface.ROTATION_0 -> label = "Portrait"
            Surface.ROTATION_180 -> label = "PortraitReverse"
            Surface.ROTATION_90 -> label = "LandscapeLeft"
            Surface.ROTATION_270 -> label = "LandscapeRight"
        }
        surfaceRotation = display.rotation
        LogManager.log(INFO, "OrientationMonitor", "determineSurfaceRotation", "$surfaceRotation ($label)")
    }
}
