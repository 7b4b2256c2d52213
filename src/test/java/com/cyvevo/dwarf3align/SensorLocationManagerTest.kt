/*
 * Tests SensorLocationManager on its own, without an activity, feeding events through Phone's
 * shadow managers and reading the StateFlow's current value after each. One test checks roll,
 * pitch and tilt against known gravity vectors. The other checks magnetic and true heading and how
 * a GPS fix replaces the coordinates and the declination.
 */
package com.cyvevo.dwarf3align

import android.hardware.GeomagneticField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SensorLocationManagerTest {
    private val phone = Phone()
    /**
     * Built on the application context, so start() registers with the same shadow managers that
     * Phone drives.
     */
    private val manager = SensorLocationManager(phone.app)

    private fun declination(latitude: Float, longitude: Float) =
        GeomagneticField(latitude, longitude, 0f, System.currentTimeMillis()).declination

    @Test
    fun levelFollowsTheRaisedEdgeAndTiltIsTheScreensAngleToHorizontal() {
        manager.start()
        // Exact zeros are expected, which depends on the +0f that turns -0.0 into 0.0.
        phone.send(floatArrayOf(0f, 0f, Phone.G.toFloat()))
        manager.state.value.let {
            assertEquals(listOf(0f, 0f, 0f), listOf(it.rollDeg, it.pitchDeg, it.tiltAngleDeg))
        }
        phone.send(Phone.gravity(2.0, 0.0))
        assertEquals(2f, manager.state.value.rollDeg, 0.01f)
        assertEquals(0f, manager.state.value.pitchDeg, 0.01f)
        phone.send(Phone.gravity(0.0, 3.0))
        assertEquals(3f, manager.state.value.pitchDeg, 0.01f)
        assertEquals(0f, manager.state.value.rollDeg, 0.01f)

        // Standing on a wedge: tilted 40° about the x axis, then turned 30° within its own plane.
        val g = Phone.G * sin(Math.toRadians(40.0))
        val a = Math.toRadians(30.0)
        phone.send(floatArrayOf((g * sin(a)).toFloat(), (-g * cos(a)).toFloat(), (Phone.G * cos(Math.toRadians(40.0))).toFloat()))
        assertEquals(40f, manager.state.value.tiltAngleDeg, 0.01f)
    }

    @Test
    fun headingPointsTheTopEdgeAndTrueNorthAddsTheDeclinationOfTheFix() {
        // The permission must come before start(), or no GPS request exists and the fix below
        // would not arrive.
        phone.grantLocation()
        manager.start()
        // Before any fix the declination is that of the default coordinates.
        assertEquals(declination(50.4333f, -3.5667f), manager.state.value.declinationDeg, 0.001f)
        phone.send(Phone.gravity(0.0, 0.0), Phone.heading(90.0))
        manager.state.value.let {
            assertEquals(90f, it.magneticAzimuthDeg, 0.05f)
            assertEquals(90f + it.declinationDeg, it.trueAzimuthDeg, 0.05f)
            assertFalse(it.hasGpsFix)
        }

        phone.fix(-33.87, 151.21)
        manager.state.value.let {
            assertTrue(it.hasGpsFix)
            assertEquals(listOf(-33.87, 151.21), listOf(it.latitude, it.longitude))
            assertEquals(declination(-33.87f, 151.21f), it.declinationDeg, 0.001f)
            // A large positive declination at this fix makes the 355° heading below wrap past 360.
            assertTrue(it.declinationDeg > 10f)
        }
        phone.send(Phone.gravity(0.0, 0.0), Phone.heading(355.0))
        manager.state.value.let {
            assertEquals(355f, it.magneticAzimuthDeg, 0.05f)
            // After wrapping, the true heading is 355 plus the declination minus 360.
            assertEquals(355f + it.declinationDeg - 360f, it.trueAzimuthDeg, 0.05f)
        }
    }
}
