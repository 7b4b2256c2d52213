/*
 * Folds accelerometer and magnetometer events and GPS fixes into a single AlignmentState published
 * through a StateFlow. start() registers this object for both sensors and, if a location
 * permission is held, for GPS; stop() removes every registration. Each sensor event updates the
 * stored gravity or field vector and recomputes roll, pitch and tilt from gravity, then the
 * heading once both vectors exist. Location fixes replace the coordinates and the declination,
 * which the next heading computation adds to the magnetic azimuth.
 */
package com.cyvevo.dwarf3align

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Turns the accelerometer, the magnetometer and GPS fixes into one AlignmentState. Readings arrive
 * between start() and stop(); GPS only while a location permission is granted.
 */
class SensorLocationManager(private val context: Context) : SensorEventListener, LocationListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The first state already carries the declination for AlignmentState's default coordinates, so
     * true headings are corrected before any GPS fix arrives.
     */
    private val _state = MutableStateFlow(
        AlignmentState().let { it.copy(declinationDeg = declinationAt(it.latitude, it.longitude)) }
    )
    val state: StateFlow<AlignmentState> = _state.asStateFlow()

    /**
     * Latest accelerometer and magnetometer vectors, null until the first event of each type; a
     * missing gravity holds back every computation below and a missing field holds back the
     * heading.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun start() {
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.getDefaultSensor(type)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        // Either fine or coarse permission is enough to ask for GPS updates; the check happens
        // only here, so a permission granted later takes effect only when start() runs again.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            // Updates come at most about once a second with no minimum distance and are delivered
            // to onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        }
    }

    fun stop() {
        // One call drops this listener from both sensors.
        sensorManager.unregisterListener(this)
        locationManager.removeUpdates(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Only the first three values are kept, in arrays this object owns.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf(3)
            Sensor.TYPE_MAGNETIC_FIELD -> {
                geomagnetic = event.values.copyOf(3)
                // Magnetometer accuracy is stored at once, before the gravity check below, so it
                // updates even while no accelerometer reading exists yet.
                _state.value = _state.value.copy(sensorAccuracy = event.accuracy)
            }
            else -> return
        }
        // A magnetometer event before any accelerometer event stops here; every later event of
        // either type recomputes the whole orientation from the latest pair.
        val g = gravity ?: return
        val (x, y, z) = g.map { it.toDouble() }
        // Dividing by the measured magnitude keeps asin's argument within range for any vector
        // length; Phone.gravity(2.0, 0.0) gives x = -9.81·sin 2°, so asin(-x/9.81) is 2° of roll.
        val norm = sqrt(x * x + y * y + z * z)
        // Gravity reads upward: a raised left edge tips the x axis down, a raised bottom edge the
        // y axis, and the screen's bubble moves to the raised side. Adding 0 turns a flat phone's
        // -0.0 into 0.0, which the readouts print as +0.0.
        var next = _state.value.copy(
            rollDeg = Math.toDegrees(asin(-x / norm)).toFloat() + 0f,
            pitchDeg = Math.toDegrees(asin(-y / norm)).toFloat() + 0f,
            tiltAngleDeg = Math.toDegrees(atan2(sqrt(x * x + y * y), z)).toFloat()
        )
        val m = geomagnetic
        val rotation = FloatArray(9)
        // getRotationMatrix returns false when the two vectors can't define an orientation, for
        // instance in free fall; the previous azimuths are then kept.
        if (m != null && SensorManager.getRotationMatrix(rotation, null, g, m)) {
            val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
            // getOrientation's azimuth is in radians from -π to π; wrap maps it onto 0 to 360, so
            // -5° becomes 355°.
            val magnetic = wrap(Math.toDegrees(orientation[0].toDouble()).toFloat())
            next = next.copy(
                magneticAzimuthDeg = magnetic,
                trueAzimuthDeg = wrap(magnetic + next.declinationDeg)
            )
        }
        // One assignment per event, so collectors see tilt and heading change together.
        _state.value = next
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Accuracy changes of the accelerometer are ignored; only the magnetometer's reaches the
        // state.
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            _state.value = _state.value.copy(sensorAccuracy = accuracy)
        }
    }

    override fun onLocationChanged(location: Location) {
        // hasGpsFix stays true from the first fix on; the azimuths are not recomputed here and
        // pick up the new declination with the next sensor event.
        _state.value = _state.value.copy(
            latitude = location.latitude,
            longitude = location.longitude,
            hasGpsFix = true,
            declinationDeg = declinationAt(location.latitude, location.longitude)
        )
    }

    /**
     * Declination at sea level and at the current time, in degrees east of true north;
     * GeomagneticField takes float coordinates.
     */
    private fun declinationAt(latitude: Double, longitude: Double): Float =
        GeomagneticField(latitude.toFloat(), longitude.toFloat(), 0f, System.currentTimeMillis()).declination

    /**
     * Kotlin's % keeps the dividend's sign, hence the +360 and the second %: -725 % 360 is -5,
     * +360 gives 355, % 360 stays 355; 370 gives 10.
     */
    private fun wrap(deg: Float): Float = ((deg % 360f) + 360f) % 360f
}
