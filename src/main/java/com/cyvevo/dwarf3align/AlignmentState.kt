/*
 * Holds one snapshot of orientation, heading and position readings, and compares the measured tilt
 * with a target angle that depends on latitude.
 */
package com.cyvevo.dwarf3align

import android.hardware.SensorManager
import kotlin.math.abs

data class AlignmentState(
    val rollDeg: Float = 0f,
    val pitchDeg: Float = 0f,
    val tiltAngleDeg: Float = 0f,
    val magneticAzimuthDeg: Float = 0f,
    val trueAzimuthDeg: Float = 0f,
    val declinationDeg: Float = 0f,
    val latitude: Double = 50.4333,
    val longitude: Double = -3.5667,
    val hasGpsFix: Boolean = false,
    val sensorAccuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH
) {
    /**
     * 90 minus absolute latitude, so latitude 50 or -50 both give 40.
     */
    val targetEqAngleDeg: Float
        get() = (90.0 - abs(latitude)).toFloat()

    /**
     * Positive when the tilt exceeds the target.
     */
    val tiltErrorDeg: Float
        get() = tiltAngleDeg - targetEqAngleDeg
}
