/*
 * Renders one scrolling Compose screen that walks through three setup steps (tripod level, north
 * azimuth, wedge tilt) from a single AlignmentState snapshot. AlignmentScreen derives lock flags
 * from the state's roll, pitch, azimuth and tilt error, and those flags set the colours, status
 * texts and card borders drawn through SectionCard, MetricReadout and ModeChip. The only local
 * state is the true/magnetic toggle, plus a looping flash animation. Everything else is recomputed
 * from the state on each recomposition. Three Canvas drawings convert degrees to pixels and clamp
 * the results so each indicator stays inside its ring or track.
 */
package com.cyvevo.dwarf3align

import android.hardware.SensorManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

/**
 * Shared palette for every composable here, written as opaque ARGB values. The chip's unselected
 * grey is the one colour defined inline instead.
 */
val BgBlack = Color(0xFF000000)
val CardDark = Color(0xFF0D1117)
val NeonGreen = Color(0xFF00FF66)
val AmberWarn = Color(0xFFFFB300)
val RedAlert = Color(0xFFFF3B30)
val MutedText = Color(0xFF8B949E)

/**
 * The toggle is held with remember, not rememberSaveable, so it resets to true north whenever this
 * composition is recreated. activeAzimuth, the signed error and all lock flags follow it on the
 * next recomposition.
 */
@Composable
fun AlignmentScreen(state: AlignmentState) {
    // Toggle state for True North vs Magnetic North
    val useTrueNorth = remember { mutableStateOf(true) }
    
    // Resolve the active compass heading
    val activeAzimuth = if (useTrueNorth.value) state.trueAzimuthDeg else state.magneticAzimuthDeg
    
    // Normalize error to signed values for visualization (-180.0 to 180.0)
    val signedAzimuthError = if (activeAzimuth > 180f) activeAzimuth - 360f else activeAzimuth
    // Readings above 180 are shifted down by 360, so 350 becomes -10 and 12 stays +12, giving a
    // magnitude of 10 or 12. The shift assumes the input lies in 0..360. Exactly 180 stays +180,
    // and a negative input passes through unchanged.
    val absAzimuthError = abs(signedAzimuthError)
    
    // Precision lock thresholds
    val isNorthLocked = absAzimuthError <= 1.5f
    // Roll and pitch each need to be within 0.5 degrees, and level lock needs both. For example,
    // roll 0.4 with pitch -0.6 leaves pitch unlocked, so the tripod card still reads ADJUST LEGS.
    val isRollLocked = abs(state.rollDeg) <= 0.5f
    val isPitchLocked = abs(state.pitchDeg) <= 0.5f
    val isLevelLocked = isRollLocked && isPitchLocked
    
    // Tilt tolerance is 0.3 degrees, tighter than the level check. The error value is taken from
    // the state as given and is not derived here.
    val isTiltLocked = abs(state.tiltErrorDeg) <= 0.3f
    
    // Animation for compass needle flashing
    val infiniteTransition = rememberInfiniteTransition(label = "northFlash")
    // Alpha runs linearly from 1.0 to 0.15 over 280 ms and then back, so one full flash takes 560
    // ms. The animation keeps running even when north is locked; the next line decides whether it
    // is used.
    val flashAlpha by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(280, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "flashAlpha"
    )
    // When north is locked the pointer is drawn solid green anyway, so this alpha only affects the
    // red pointer shown while unlocked.
    val activePointerAlpha = if (isNorthLocked) 1.0f else flashAlpha

    // Background and padding come before verticalScroll, so they frame the viewport rather than
    // scrolling with the cards. The 14 dp spacing separates the header and the three cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgBlack)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Top Header: GPS Coordinates
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title sits above the GPS line. Together they form the left block, and the
            // calibration prompt, when shown, is pushed to the right edge.
            Column {
                Text(
                    text = "DWARF 3 EQ ALIGN",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    color = NeonGreen
                )
                Text(
                    text = if (state.hasGpsFix) {
                        // Locale.US keeps a dot as the decimal separator on every device. The N
                        // and E labels are fixed text, so a southern or western position appears
                        // as a negative number with the same suffix.
                        String.format(Locale.US, "GPS LOCK: %.4f°N, %.4f°E", state.latitude, state.longitude)
                    } else {
                        "ACQUIRING GPS (DEFAULT 50.43°N)..."
                    },
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = if (state.hasGpsFix) MutedText else AmberWarn
                )
            }
            
            // Any accuracy value below high shows the calibration prompt. It sits beside the title
            // column because the row uses SpaceBetween.
            if (state.sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                Text(
                    text = "WAVE PHONE\nTO CALIBRATE",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    color = RedAlert
                )
            }
        }

        // ==========================================
        // CALIBRATION STEP 1: LEVEL TRIPOD
        // ==========================================
        SectionCard(
            title = "1. TRIPOD BUSH LEVEL",
            isLocked = isLevelLocked,
            statusText = if (isLevelLocked) "LEVEL LOCKED" else "ADJUST LEGS"
        ) {
            // Places the bubble drawing and the roll/pitch readouts side by side, with SpaceAround
            // spreading the free width evenly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // Math bubble level drawing
                Canvas(modifier = Modifier.size(130.dp)) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // The 8 px inset keeps the 2 px outer ring stroke inside the canvas. For
                    // example, 130 dp at density 2 is 260 px, which gives a maxRadius of 122.
                    val maxRadius = size.minDimension / 2f - 8f
                    
                    // Draw double ring cross-hair bubble level
                    drawCircle(
                        color = MutedText.copy(alpha = 0.4f),
                        radius = maxRadius,
                        style = Stroke(width = 2f)
                    )
                    drawCircle(
                        color = MutedText.copy(alpha = 0.4f),
                        radius = maxRadius * 0.5f,
                        style = Stroke(width = 1.5f)
                    )
                    
                    // Draw Center Target Circle (Green)
                    val targetRadius = maxRadius * 0.16f
                    drawCircle(
                        color = NeonGreen,
                        radius = targetRadius,
                        style = Stroke(width = 2.5f)
                    )
                    
                    // Crosshairs
                    drawLine(
                        color = MutedText.copy(alpha = 0.3f),
                        start = Offset(0f, center.y),
                        end = Offset(size.width, center.y),
                        strokeWidth = 1f
                    )
                    drawLine(
                        color = MutedText.copy(alpha = 0.3f),
                        start = Offset(center.x, 0f),
                        end = Offset(center.x, size.height),
                        strokeWidth = 1f
                    )
                    
                    // Bubble offset based on pitch/roll. Maps +/- 15 deg to edge of maxRadius
                    val degToPixels = maxRadius / 15f
                    // The scale is maxRadius per 15 degrees, so with maxRadius 122 that is about
                    // 8.13 px per degree and roll 3 moves the bubble 24.4 px left. Roll is negated
                    // before scaling, and pitch uses its own sign because canvas y grows downward.
                    // Both offsets stop at 85% of the radius, so any tilt beyond 12.75 degrees
                    // pins the bubble near the rim.
                    val offsetX = (-state.rollDeg * degToPixels).coerceIn(-maxRadius * 0.85f, maxRadius * 0.85f)
                    val offsetY = (state.pitchDeg * degToPixels).coerceIn(-maxRadius * 0.85f, maxRadius * 0.85f)
                    
                    // The bubble radius, 0.14 of maxRadius, is just below the 0.16 target ring, so
                    // a centred bubble sits inside the ring. Its colour follows the combined level
                    // lock, not the single axis.
                    drawCircle(
                        color = if (isLevelLocked) NeonGreen else AmberWarn,
                        radius = maxRadius * 0.14f,
                        center = Offset(center.x + offsetX, center.y + offsetY)
                    )
                }
                
                // The displays round to one decimal but the lock checks use the raw value. A roll
                // of 0.54 therefore shows +0.5 in white, because 0.54 is still outside the 0.5
                // limit.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MetricReadout(
                        label = "ROLL (L/R)",
                        valueStr = String.format(Locale.US, "%+.1f°", state.rollDeg),
                        isGood = isRollLocked
                    )
                    MetricReadout(
                        label = "PITCH (F/B)",
                        valueStr = String.format(Locale.US, "%+.1f°", state.pitchDeg),
                        isGood = isPitchLocked
                    )
                }
            }
        }

        // ==========================================
        // CALIBRATION STEP 2: TRUE NORTH ALIGNMENT
        // ==========================================
        SectionCard(
            title = "2. NORTH AZIMUTH",
            isLocked = isNorthLocked,
            statusText = if (isNorthLocked) "NORTH LOCKED" else "ROTATE HEAD"
        ) {
            // The declination text is shown in both modes. The two chips on the right switch which
            // azimuth from the state drives the compass and the readouts.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Toggle Mode: TRUE vs MAGNETIC NORTH
                Text(
                    text = String.format(Locale.US, "DECLINATION: %+.2f°", state.declinationDeg),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = MutedText
                )
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Tapping writes the remembered flag. Recomposition then recomputes
                    // activeAzimuth, the signed error and the north lock from the other azimuth
                    // field.
                    ModeChip(
                        label = "TRUE N",
                        selected = useTrueNorth.value,
                        onClick = { useTrueNorth.value = true }
                    )
                    ModeChip(
                        label = "MAG N",
                        selected = !useTrueNorth.value,
                        onClick = { useTrueNorth.value = false }
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Draw Rotating Compass Guide
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                // The canvas is 140 dp, slightly larger than the level bubble. Its radius uses the
                // same 8 px inset rule.
                Canvas(modifier = Modifier.size(140.dp)) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val radius = size.minDimension / 2f - 8f
                    
                    // Draw static outer ring
                    drawCircle(
                        color = MutedText.copy(alpha = 0.4f),
                        radius = radius,
                        style = Stroke(width = 2f)
                    )
                    
                    // Draw static pointer at Top (12 o'clock) representing current telescope pointing direction
                    drawLine(
                        color = if (isNorthLocked) NeonGreen else Color.White,
                        start = Offset(center.x, 0f),
                        end = Offset(center.x, 16f),
                        strokeWidth = 4f
                    )
                    
                    // Rotate the North pointer
                    // To drive Az error to zero, rotate by negative error
                    rotate(degrees = -signedAzimuthError, pivot = center) {
                        // The triangle's tip sits 0.78 of the radius above centre, its base
                        // corners 16 px to each side and 12 px below, and it closes through a
                        // notch at the centre. It is built inside rotate, so the whole shape turns
                        // about the centre. A heading of 10 gives a rotation of -10,
                        // counterclockwise, so the tip moves left of the fixed top marker. A
                        // heading of 350 gives -10 error and turns it 10 degrees clockwise.
                        val triangle = Path().apply {
                            moveTo(center.x, center.y - radius * 0.78f)
                            lineTo(center.x - 16f, center.y + 12f)
                            lineTo(center.x, center.y)
                            lineTo(center.x + 16f, center.y + 12f)
                            close()
                        }
                        // Unlocked, the pointer is red at the flashing alpha; locked, it is solid
                        // green, matching the top marker.
                        drawPath(
                            path = triangle,
                            color = if (isNorthLocked) NeonGreen else RedAlert.copy(alpha = activePointerAlpha)
                        )
                    }
                }
                
                // %05.1f zero-pads to five characters, so 7.3 prints as 007.3 and 123.4 is
                // unchanged. The label names whichever north mode is active.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MetricReadout(
                        label = if (useTrueNorth.value) "TRUE HDG" else "MAG HDG",
                        valueStr = String.format(Locale.US, "%05.1f°", activeAzimuth),
                        isGood = isNorthLocked
                    )
                    // Shows the signed error from the -180..180 normalisation, so 350 reads -10.0
                    // and exactly 180 reads +180.0.
                    MetricReadout(
                        label = "TURN ERROR",
                        valueStr = String.format(Locale.US, "%+.1f°", signedAzimuthError),
                        isGood = isNorthLocked
                    )
                }
            }
        }

        // ==========================================
        // CALIBRATION STEP 3: EQ TILT MEASURE & ALIGNMENT
        // ==========================================
        SectionCard(
            title = "3. EQ WEDGE TILT (90° - LAT)",
            isLocked = isTiltLocked,
            statusText = if (isTiltLocked) "ZERO LOCKED" else "TILT WEDGE"
        ) {
            // The big number on the left is the tilt error. The right column lists the state's
            // target and actual angles at two decimals; no relation between them is computed here.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(
                        text = "ZERO-ERROR READOUT",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                        color = MutedText
                    )
                    // Colour follows the 0.3 degree lock. As with the other readouts, a value that
                    // rounds to +0.3 can still be amber when the raw error is just over the limit.
                    Text(
                        text = String.format(Locale.US, "%+.1f°", state.tiltErrorDeg),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (isTiltLocked) NeonGreen else AmberWarn
                    )
                }
                
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = String.format(Locale.US, "TARGET: %.2f°", state.targetEqAngleDeg),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        color = NeonGreen
                    )
                    Text(
                        text = String.format(Locale.US, "ACTUAL: %.2f°", state.tiltAngleDeg),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        color = MutedText
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(10.dp))
            
            // Draw linear bar level visualizing tilt adjustment needed
            Canvas(modifier = Modifier.fillMaxWidth().height(32.dp)) {
                // Both the track and the zero mark are centred on midX. The track runs from 12 px
                // to width minus 12.
                val midX = size.width / 2f
                val midY = size.height / 2f
                
                // Background track
                drawLine(
                    color = MutedText.copy(alpha = 0.4f),
                    start = Offset(12f, midY),
                    end = Offset(size.width - 12f, midY),
                    strokeWidth = 4f
                )
                
                // Center mark for 0.0 error zero-zone
                drawLine(
                    color = NeonGreen,
                    start = Offset(midX, 2f),
                    end = Offset(midX, size.height - 2f),
                    strokeWidth = 4f
                )
                
                // Draw indicator slider (bubble inside spirit level tube)
                // Mapping +/-15 degrees to slider tube travelling width
                val pixelsPerDeg = (size.width / 2f - 16f) / 15f
                // Half-travel is half the width minus 16 px, spread over 15 degrees. At 600 px
                // width that is 284 px, about 18.93 px per degree, so an error of +5 moves the
                // slider 94.7 px right. Errors beyond 15 degrees pin it 16 px from either edge.
                val sliderOffset = (state.tiltErrorDeg * pixelsPerDeg)
                    .coerceIn(-(size.width / 2f - 16f), size.width / 2f - 16f)
                
                // An 11 px slider clamped 16 px from the edge keeps its outline within the canvas
                // width.
                drawCircle(
                    color = if (isTiltLocked) NeonGreen else AmberWarn,
                    radius = 11f,
                    center = Offset(midX + sliderOffset, midY)
                )
            }
        }
    }
}

/**
 * Wraps each step in a rounded dark card. The border turns green and the status text switches from
 * amber to green only when isLocked is true. The header row comes first, then a 10 dp gap, then
 * the caller's content laid out in this card's ColumnScope.
 */
@Composable
private fun SectionCard(
    title: String,
    statusText: String,
    isLocked: Boolean,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardDark, RoundedCornerShape(10.dp))
            .border(1.dp, if (isLocked) NeonGreen else MutedText.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = title,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                color = Color.White
            )
            Text(
                text = statusText,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                color = if (isLocked) NeonGreen else AmberWarn
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        content()
    }
}

/**
 * Stacks a small grey label over a large bold value. The value is green when isGood holds and
 * white otherwise; the caller formats valueStr.
 */
@Composable
private fun MetricReadout(label: String, valueStr: String, isGood: Boolean) {
    Column {
        Text(
            text = label,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            color = MutedText
        )
        Text(
            text = valueStr,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            color = if (isGood) NeonGreen else Color.White
        )
    }
}

/**
 * The selected chip inverts to green with black text, and the unselected one is grey with white
 * text. The fixed 28 dp height with 2 dp vertical padding keeps both chips compact beside the
 * declination text. onClick is passed through unchanged.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) NeonGreen else Color(0xFF1F242C),
            contentColor = if (selected) BgBlack else Color.White
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        modifier = Modifier.height(28.dp)
    ) {
        Text(
            text = label,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
