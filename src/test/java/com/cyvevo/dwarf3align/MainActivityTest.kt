/*
 * Runs MainActivity under Robolectric with Phone as the device and checks the screen the way a
 * user reads it, through the texts of its Compose semantics nodes. Each test launches through
 * Phone, feeds sensor events or GPS fixes and asserts on labels and lock messages. The @After
 * close destroys the activity so the shared Compose dispatcher is idle for the next test. The
 * thresholds checked are half a degree for level, one and a half for north and a third of a degree
 * for the wedge tilt.
 */
package com.cyvevo.dwarf3align

import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.SensorManager
import android.location.LocationManager
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()

    /**
     * Grants both location permissions before launch, so the activity starts GPS updates at once
     * and asks for nothing.
     */
    private fun launched(): MainActivity {
        phone.grantLocation()
        return phone.launch()
    }

    @After
    fun close() = phone.close()

    /** The readout that follows a label on the screen, as a number. */
    private fun readout(activity: MainActivity, label: String): Float {
        val texts = phone.texts(activity)
        // Relies on the value being the text node right after its label, with a trailing degree
        // sign.
        return texts[texts.indexOf(label) + 1].removeSuffix("°").toFloat()
    }

    @Test
    fun withPermissionShowsStepsKeepsScreenOnAndListensUntilDestroyed() {
        val activity = launched()
        assertTrue(
            phone.texts(activity).containsAll(
                listOf("1. TRIPOD BUSH LEVEL", "2. NORTH AZIMUTH", "3. EQ WEDGE TILT (90° - LAT)")
            )
        )
        // FLAG_KEEP_SCREEN_ON must be set on the window while the activity runs.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(phone.listens(location = true))

        // Closing here and again in @After is harmless, as Phone.close skips an activity already
        // destroyed.
        phone.close()
        assertTrue(phone.sensors.listeners.isEmpty())
        assertTrue(phone.locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun withoutPermissionAsksOnceAndListensForLocationWhenGranted() {
        val activity = phone.launch()
        val shadow = shadowOf(activity)
        // Without permissions the launch starts the system permission request, seen here as an
        // activity started for result.
        assertNotNull(shadow.nextStartedActivityForResult)
        val request = shadow.lastRequestedPermission
        assertEquals(
            listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
            request.requestedPermissions.toList()
        )
        // A sensor update recomposes the screen, yet no second request may be started, and the
        // sensors must run without GPS.
        phone.send(Phone.gravity(1.0, 1.0))
        assertNull(shadow.nextStartedActivityForResult)
        assertTrue(phone.listens(location = false))

        phone.grantLocation()
        // The deprecated callback is called directly in place of the system dialog's answer; the
        // activity must then start GPS updates.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        phone.idle()
        assertTrue(phone.listens(location = true))
    }

    @Test
    fun levelLocksWithinHalfADegree() {
        val activity = launched()
        // Roll 0.4° and pitch -0.4° both lie within half a degree, while 0.7° of pitch does not.
        phone.send(Phone.gravity(0.4, -0.4))
        assertTrue("LEVEL LOCKED" in phone.texts(activity))
        phone.send(Phone.gravity(0.0, 0.7))
        assertTrue("ADJUST LEGS" in phone.texts(activity))
    }

    @Test
    fun northShowsTrueOrMagneticHeadingAndLocksWithinOneAndAHalfDegrees() {
        val activity = launched()
        // Sending a magnetic heading of 1° minus the declination at the default coordinates puts
        // the true heading at 1°, inside the lock; 2° is outside it.
        val declination = GeomagneticField(50.4333f, -3.5667f, 0f, System.currentTimeMillis()).declination
        phone.send(Phone.gravity(0.0, 0.0), Phone.heading(1.0 - declination))
        assertEquals(1f, readout(activity, "TRUE HDG"), 0.06f)
        assertTrue("NORTH LOCKED" in phone.texts(activity))
        phone.send(Phone.gravity(0.0, 0.0), Phone.heading(2.0 - declination))
        assertTrue("ROTATE HEAD" in phone.texts(activity))

        // After switching to magnetic north the readout must show the raw magnetic heading, 2°
        // minus the declination.
        phone.tap(activity, "MAG N")
        assertEquals(2f - declination, readout(activity, "MAG HDG"), 0.06f)
    }

    @Test
    fun tiltTargetsNinetyMinusLatitudeAndLocksWithinAThirdOfADegree() {
        val activity = launched()
        phone.fix(-33.87, 151.21)
        // The target 56.13° equals 90 − 33.87, so the screen must use the latitude's magnitude for
        // southern fixes.
        assertTrue("TARGET: 56.13°" in phone.texts(activity))
        // With no roll, pitch and tilt angle both read 56.38°, 0.25° off target and inside the
        // third-of-a-degree lock; 0.4° off is outside it.
        phone.send(Phone.gravity(0.0, 56.13 + 0.25))
        assertTrue("ZERO LOCKED" in phone.texts(activity))
        phone.send(Phone.gravity(0.0, 56.13 + 0.4))
        assertTrue("TILT WEDGE" in phone.texts(activity))
    }

    @Test
    fun headerShowsGpsStateAndAsksForCalibrationBelowHighAccuracy() {
        val activity = launched()
        assertTrue("ACQUIRING GPS (DEFAULT 50.43°N)..." in phone.texts(activity))
        phone.fix(-33.87, 151.21)
        // Locale.US fixes the decimal point, so the expected line reads GPS LOCK: -33.8700°N,
        // 151.2100°E.
        assertTrue(String.format(Locale.US, "GPS LOCK: %.4f°N, %.4f°E", -33.87, 151.21) in phone.texts(activity))

        // Medium magnetometer accuracy must show the calibration prompt, and high accuracy must
        // remove it.
        phone.send(Phone.gravity(0.0, 0.0), accuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
        assertTrue("WAVE PHONE\nTO CALIBRATE" in phone.texts(activity))
        phone.send(Phone.gravity(0.0, 0.0), accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        assertFalse("WAVE PHONE\nTO CALIBRATE" in phone.texts(activity))
    }
}
