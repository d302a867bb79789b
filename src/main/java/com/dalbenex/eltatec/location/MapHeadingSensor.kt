/*
 * Turns accelerometer and magnetometer readings, or rotation-vector readings, into a compass
 * heading in degrees and passes it to onHeadingChanged. Accelerometer and magnetometer samples are
 * smoothed into gravityValues and geomagneticValues. Once both have arrived, or a rotation vector
 * arrives, a rotation matrix is built, remapped twice through remapAxesForRotation for display
 * rotation and tilt, and reduced to an azimuth. Output is throttled by sensor time, and stop()
 * resets the filters so the next run starts from fresh readings.
 */
package com.dalbenex.eltatec.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager

internal class MapHeadingSensor(
    context: Context,
) : SensorEventListener {
    private val sensorManager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    /**
     * Also acts as the running flag: onSensorChanged ignores every event while it is null, and
     * stop() does nothing unless it is set.
     */
    var onHeadingChanged: ((Double) -> Unit)? = null

    private var hasAccelerometer = false
    private var hasMagnetometer = false
    /**
     * Sensor timestamp in nanoseconds of the last heading delivered; 0 means none yet, which lets
     * the first heading through the throttle.
     */
    private var lastUpdateTime = 0L
    /**
     * Scratch buffers reused on every event, so no arrays are allocated per reading.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val gravityValues = FloatArray(3)
    private val geomagneticValues = FloatArray(3)

    /**
     * Listens to the rotation vector where the device has one, else to the accelerometer and the
     * magnetometer. A second start while running only replaces the callback.
     */
    fun start(onHeading: (Double) -> Unit) {
        val manager = sensorManager ?: return
        val running = onHeadingChanged != null
        onHeadingChanged = onHeading
        if (running) return
        val rotationVector = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val sensors = if (rotationVector != null) {
            listOf(rotationVector)
        } else {
            listOfNotNull(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            )
        }
        sensors.forEach { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        LocationDiagnostics.log("map", "heading_start", "sensors=${sensors.size}")
    }

    fun stop() {
        if (onHeadingChanged == null) return
        onHeadingChanged = null
        sensorManager?.unregisterListener(this)
        hasAccelerometer = false
        hasMagnetometer = false
        lastUpdateTime = 0L
        LocationDiagnostics.log("map", "heading_stop", "released=true")
    }

    override fun onSensorChanged(event: SensorEvent) {
        val callback = onHeadingChanged ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Smoothing runs before the throttle check, so throttled readings still move the
                // filtered values.
                smoothValues(event.values, gravityValues, hasAccelerometer)
                hasAccelerometer = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                smoothValues(event.values, geomagneticValues, hasMagnetometer)
                hasMagnetometer = true
            }
            Sensor.TYPE_ROTATION_VECTOR -> Unit
            else -> return
        }
        // 100_000_000 ns is 100 ms: after a heading at 1.00 s, an event at 1.05 s is dropped and
        // one at 1.10 s passes.
        if (lastUpdateTime != 0L && event.timestamp - lastUpdateTime < 100_000_000L) return

        // A rotation vector gives the matrix directly; otherwise getRotationMatrix needs both
        // smoothed vectors, and a false result skips the event.
        val foundOrientation = when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                true
            }
            else -> hasAccelerometer && hasMagnetometer && SensorManager.getRotationMatrix(
                rotationMatrix,
                null,
                gravityValues,
                geomagneticValues,
            )
        }
        if (!foundOrientation) return

        val rotation = windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        // With pitch and roll of zero this gives the upright-screen axes; for example, ROTATION_90
        // yields AXIS_Y and AXIS_MINUS_X.
        val (
            worldAxisX,
            worldAxisY,
        ) = remapAxesForRotation(0.0, 0.0, rotation)
        if (!SensorManager.remapCoordinateSystem(
                rotationMatrix,
                worldAxisX,
                worldAxisY,
                remappedMatrix,
            )
        ) {
            return
        }
        SensorManager.getOrientation(remappedMatrix, orientationAngles)
        // Remap a second time using the measured pitch and roll so a tilted device still gives a usable heading.
        val (pitchAxis, pitchAxisY) = remapAxesForRotation(
            orientationAngles[1].toDouble(),
            orientationAngles[2].toDouble(),
            rotation,
        )
        if (!SensorManager.remapCoordinateSystem(
                rotationMatrix,
                pitchAxis,
                pitchAxisY,
                remappedMatrix,
            )
        ) {
            return
        }
        SensorManager.getOrientation(remappedMatrix, orientationAngles)

        // Set only after a heading is produced, so events that fail a remap do not delay the next
        // attempt.
        lastUpdateTime = event.timestamp
        // getOrientation gives the azimuth in radians from -π to π; adding 360 and taking the
        // remainder maps -30° to 330°.
        callback((Math.toDegrees(orientationAngles[0].toDouble()) + 360.0) % 360.0)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        fun smoothValues(
            input: FloatArray,
            output: FloatArray,
            hasPrevious: Boolean,
        ) {
            // A new reading contributes 45%: a stored 10 and an input of 20 give 14.5.
            val alpha = 0.45f
            for (index in 0 until 3) {
                output[index] = if (hasPrevious) {
                    // Low-pass filter: move the stored value part of the way towards the new reading.
                    (input[index] - output[index]) * alpha + output[index]
                } else {
                    // The first reading after a stop seeds the filter directly.
                    input[index]
                }
            }
        }
    }
}
