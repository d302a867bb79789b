/*
 * Picks the axis pair for remapCoordinateSystem: tilt decides which device axis counts as
 * screen-up, then display rotation places it.
 */
package com.dalbenex.eltatec.location

import android.hardware.SensorManager
import android.view.Surface
import kotlin.math.abs

// Chooses the axes for SensorManager.remapCoordinateSystem from the device tilt and the display rotation.
fun remapAxesForRotation(
    pitch: Double,
    roll: Double,
    rotation: Int,
): Pair<Int, Int> {
    val tiltAngleRadians = Math.PI / 4
    // Pitch beyond ±45° selects a Z axis, and roll beyond ±90° selects AXIS_MINUS_Y.
    val screenUpAxis = when {
        pitch < -tiltAngleRadians -> SensorManager.AXIS_Z
        pitch > tiltAngleRadians -> SensorManager.AXIS_MINUS_Z
        abs(roll) > Math.PI / 2 -> SensorManager.AXIS_MINUS_Y
        else -> SensorManager.AXIS_Y
    }
    return when (rotation) {
        Surface.ROTATION_90 -> screenUpAxis to SensorManager.AXIS_MINUS_X
        // xor 0x80 toggles the sign bit of the axis constant, so AXIS_Y becomes AXIS_MINUS_Y.
        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to (screenUpAxis xor 0x80)
        Surface.ROTATION_270 -> screenUpAxis xor 0x80 to SensorManager.AXIS_X
        else -> SensorManager.AXIS_X to screenUpAxis
    }
}
