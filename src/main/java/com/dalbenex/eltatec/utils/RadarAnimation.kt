/*
 * Draws a pulsing radar: each of `segments` circles grows in radius from size to spacing while
 * fading from 0.7 alpha to transparent, then restarts. All circles run on one infinite transition,
 * and each circle's start is delayed by its index times FcMotion.planetRadarDelayMillis, so the
 * pulses follow one another. The radius and alpha pairs are read during composition and then drawn
 * on a canvas that is sized to fit the largest circle.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion

@JvmName("RadarAnimation_KsQRdP4")
@Composable
fun RadarAnimation(
    modifier: Modifier = Modifier,
    color: Color = FcColors.success,
    durationMillis: Int = FcMotion.planetRadarDurationMillis,
    size: Dp = 24.dp,
    spacing: Dp = 54.dp,
    segments: Int = 3
) {


    val density = LocalDensity.current

    // Both values are in pixels because animateFloat and drawCircle work in pixels; one is the
    // starting radius and the other is the final radius.
    val sizePx = with(density) { size.toPx() }
    val spacingPx = with(density) { spacing.toPx() }



    val infiniteTransition = rememberInfiniteTransition(label = "Radar Animation")
    // With segments = 3 and a delay d, the circles start after 0, d and 2d milliseconds; segments
    // = 0 draws nothing.
    val circles = (0 until segments).map { index ->
        val animatedValue =
            infiniteTransition.animateFloat(
                initialValue = sizePx,
                targetValue = spacingPx,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = durationMillis,
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(
                        offsetMillis = index * FcMotion.planetRadarDelayMillis,
                        offsetType = StartOffsetType.Delay
                    )
                ),
                label = ""
            )

        // Opacity uses the same duration, easing and offset as the radius, so each circle is fully
        // transparent exactly when it is widest.
        val opacity =
            infiniteTransition.animateFloat(
                initialValue = .7f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = durationMillis,
                        easing = LinearEasing
                    ),
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(
                        offsetMillis = index * FcMotion.planetRadarDelayMillis,
                        offsetType = StartOffsetType.Delay
                    )
                ),
                label = ""
            )

        // Reading the animated values here makes the composable recompose on every animation
        // frame.
        Pair(animatedValue.value, opacity.value)
    }

    // A side of spacing * 2 is the diameter of the largest circle, and drawCircle centres on the
    // canvas by default.
    Canvas(
        modifier = modifier
            .size(spacing * 2),
        onDraw = {
            circles.forEach { (radius, opacity) ->
                drawCircle(
                    color = color,
                    radius = radius,
                    alpha = opacity
                )
            }
        }
    )
}
