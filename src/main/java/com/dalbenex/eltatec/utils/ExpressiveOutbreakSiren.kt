/*
 * Builds the siren's beam paint and per-frame state: beamBrush keeps full alpha out to distance,
 * then fades to edgeAlpha at radius, and createOutbreakSiren places a spinning siren just right of
 * the first text line, scaled from height.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI

/**
 * Middle stop is distance/radius clamped to 0..1; e.g. distance 30, radius 60 gives 0.5, so the
 * color stays solid to half the radius.
 */
fun beamBrush(
    color: Color,
    alpha: Float,
    center: Offset,
    distance: Float,
    radius: Float,
    edgeAlpha: Float
): Brush = Brush.radialGradient(
    colorStops = *arrayOf(
        0f to color.copy(alpha = alpha),
        (distance / radius).coerceIn(0f, 1f) to color.copy(alpha = alpha),
        1f to color.copy(alpha = edgeAlpha)
    ),
    center = center,
    radius = radius
)

fun EffectDrawing.createOutbreakSiren(): OutbreakSiren? {
    // No text lines means no siren.
    val anchor = model.lines.firstOrNull() ?: return null
    val radius = (height * 0.14).toFloat()
    val gap = (height * 0.04).toFloat()
    val center = Offset(
        x = anchor.right + gap + radius * 1.15f,
        y = model.layout.getLineBaseline(0)
    )
    // One full siren turn every 2.2 seconds
    val phase = seconds % 2.2 / 2.2 * 2 * PI
    val introProgress = smoothstepRange(progress, 0.00, 0.03)
    val outroProgress = 1.0 - smoothstepRange(progress, 0.97, 1.00)
    // Presence multiplies intro and outro ramps; turn is the phase, e.g. seconds 3.3 gives 1.1/2.2
    // = 0.5 turn, so π.
    return OutbreakSiren(
        base = center,
        radius = radius,
        turn = phase,
        presence = (introProgress * outroProgress).toFloat()
    )
}
