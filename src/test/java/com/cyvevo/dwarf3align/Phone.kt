/*
 * Builds a Robolectric device for the tests: shadowed sensor and location managers with one
 * accelerometer and one magnetometer, control of the location permission and of the activity's
 * lifecycle. Tests create a Phone, optionally grant location, launch MainActivity, then push
 * readings with send() and fix(). Each of these ends in idle(), which advances the paused main
 * looper so Compose recomposes and draws before the screen is read. texts() and tap() walk the
 * Compose semantics tree found under the window's decor view, and close() must run after each test
 * that launched.
 */
package com.cyvevo.dwarf3align

import android.Manifest
import android.app.Activity
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plays the phone's part under Robolectric: an accelerometer and a magnetometer in its sensor
 * manager, GPS fixes through its location manager and the location permission. It also reads the
 * screen's texts and taps them, as a person would.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shadow managers let the tests register sensors, inspect listeners and location requests, and
     * inject events.
     */
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Declared after sensors, since property initialisers run in order and addSensor needs it;
     * adding them makes getDefaultSensor return these sensors.
     */
    private val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Null until launch(), so close() does nothing for tests that never launch.
     */
    private var controller: ActivityController<MainActivity>? = null

    init {
        // The screen animates without end: frames are drawn only as idle() moves the clock on.
        ShadowChoreographer.setPaused(true)
        // With the clock paused, each 16 ms step of idle() yields one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun addSensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * lets the first frames compose.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        controller = it
        idle()
    }.get()

    /**
     * Destroys the activity and lets its last frame run: Compose's main dispatcher outlives the
     * test and would otherwise wait for that frame in the next one.
     */
    fun close() {
        // An activity already destroyed is skipped, so close() can be called twice.
        controller?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        idle()
    }

    /** Whether the app listens to both sensors and, with location, to GPS. */
    fun listens(location: Boolean): Boolean {
        // Exactly one listener must be registered; none or several counts as not listening.
        val listener = sensors.listeners.singleOrNull() ?: return false
        // == binds tighter than &&, so location is compared only with whether a GPS request
        // exists, while both sensors are always required.
        return sensors.hasListener(listener, accelerometer) && sensors.hasListener(listener, magnetometer) &&
            locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() == location
    }

    /** Ten frames: idleFor runs only what is due by the end, not what those tasks post. */
    fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Accelerometer, then magnetometer with its accuracy, as (x, y, z) in the phone's axes. */
    fun send(gravity: FloatArray, field: FloatArray = heading(0.0), accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        // The accelerometer goes first so that the magnetometer event finds gravity stored and
        // yields a heading in the same call.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build(), accelerometer)
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(magnetometer, field).setAccuracy(accuracy).build(), magnetometer
        )
        idle()
    }

    fun fix(latitude: Double, longitude: Double) {
        // Delivered to every listener that requested GPS updates, so nothing arrives unless the
        // app registered for them.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
        idle()
    }

    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    }

    fun tap(activity: Activity, text: String) {
        // Matches on the node's first text only and throws if no node has it; the !! throws if
        // that node has no click action.
        nodes(activity).first { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Depth-first search for the first view implementing ViewRootForTest, the Compose host
        // that holds the semantics owner; the !! below fails if the activity shows no Compose
        // content.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Flattens the tree root first, in pre-order, so texts come out in tree order and a label
        // precedes its readout.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(find(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    companion object {
        const val G = 9.81

        /** Gravity with the left edge raised by rollDeg and the bottom edge by pitchDeg. */
        fun gravity(rollDeg: Double, pitchDeg: Double): FloatArray {
            // Negated because the accelerometer reads upward: a raised left edge gives negative x.
            // For 2° of roll x is -0.342 and z 9.804.
            val x = -G * sin(Math.toRadians(rollDeg))
            val y = -G * sin(Math.toRadians(pitchDeg))
            // z takes the rest so the vector's length stays G; when x² + y² exceeds G² the root is
            // NaN.
            return floatArrayOf(x.toFloat(), y.toFloat(), sqrt(G * G - x * x - y * y).toFloat())
        }

        /** Earth's field, 20 µT north and 40 µT down, for a flat phone whose top edge points at headingDeg. */
        fun heading(headingDeg: Double): FloatArray {
            val h = Math.toRadians(headingDeg)
            // North lies along the top edge at heading 0, so the field's y part is 20 cos h; at
            // 90° the top edge points east, north is to the left and the field reads (-20, 0,
            // -40). The -40 points out of the phone's back, since z leaves the screen upward.
            return floatArrayOf((-20 * sin(h)).toFloat(), (20 * cos(h)).toFloat(), -40f)
        }
    }
}
