/*
 * Produces a screenshot rather than assertions. It builds a Phone, grants location, launches
 * MainActivity, sends one GPS fix and one pair of sensor readings taken from system properties,
 * then draws the decor view into a bitmap and writes it as a PNG.
 */
package com.cyvevo.dwarf3align

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start with Robolectric as the phone (kept out of the test suite by its name): launches
 * MainActivity as Android does, sends the readings given as -D properties and saves the screen as
 * target/screen.png. `mvn test -Dtest=PhoneExample -Daccelerometer=0.1,-0.2,9.8 -Dlatitude=…`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PhoneExample {
    /**
     * Parses a comma-separated property into floats, e.g. 0.1,-0.2,9.8 into three values; a
     * non-numeric entry throws.
     */
    private fun reading(name: String, default: String) =
        System.getProperty(name, default).split(",").map { it.trim().toFloat() }.toFloatArray()

    @Test
    fun run() {
        val phone = Phone()
        phone.grantLocation()
        val activity = phone.launch()
        // The default coordinates match those the other tests treat as the app's starting
        // location.
        phone.fix(System.getProperty("latitude", "50.4333").toDouble(), System.getProperty("longitude", "-3.5667").toDouble())
        phone.send(
            reading("accelerometer", "0,0,9.81"),
            reading("magnetometer", "0,20,-40"),
            System.getProperty("accuracy", "3").toInt()
        )

        val screen = activity.window.decorView
        // The qualifiers make the screen 411 × 891 dp at xhdpi, twice that in pixels, 822 × 1782;
        // NATIVE graphics mode makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
