/*
 * Keeps the screen on, asks for location permission, and runs SensorLocationManager while the
 * composition is active, drawing each state snapshot with AlignmentScreen. When the user answers
 * the permission prompt, the remembered flag changes. That change disposes the sensor effect,
 * which stops the manager, and then starts it again so it can pick up the new permission.
 */
package com.cyvevo.dwarf3align

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private lateinit var sensorLocationManager: SensorLocationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        sensorLocationManager = SensorLocationManager(this)

        setContent {
            // Only the fine permission is checked here, so a coarse-only grant starts as false,
            // while the launcher callback accepts either permission.
            val hasPermission = remember {
                mutableStateOf(
                    ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }

            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                hasPermission.value =
                    permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            }

            // Keyed on Unit, so this runs once when the composition starts, and it requests fine
            // and coarse permission together only if the flag is false.
            LaunchedEffect(Unit) {
                if (!hasPermission.value) {
                    launcher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }

            // Restart sensors whenever the permission state changes
            DisposableEffect(hasPermission.value) {
                sensorLocationManager.start()
                onDispose {
                    sensorLocationManager.stop()
                }
            }

            // Each new value emitted by the manager's state triggers a recomposition of the
            // screen.
            val state by sensorLocationManager.state.collectAsState()
            AlignmentScreen(state = state)
        }
    }
}
