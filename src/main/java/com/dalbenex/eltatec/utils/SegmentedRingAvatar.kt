/*
 * Draws a clickable round avatar framed by three arcs whose start angle is fixed per user and
 * spins while selected. An infinite transition supplies a 0 to 360 rotation that is added to a
 * hash-derived base angle. The caller's image sits inset inside the ring, and a Canvas above it
 * draws the arcs at the ring's stroke width.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * A round avatar of [size] inside a ring of three arcs [ringWidth] wide. The ring turns while
 * [isSelected]; [userId] sets where its arcs start, so each user's ring sits differently.
 */
@Composable
@JvmName("SegmentedRingAvatar_EX17JNY")
fun SegmentedRingAvatar(
    userId: String,
    size: Dp,
    ringWidth: Dp,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    avatarImageContent: @Composable (Modifier) -> Unit,
    onClick: () -> Unit,
) {
    // The transition runs even when not selected, but its value is only added while isSelected, so
    // deselecting snaps the ring back to its base angle.
    val rotation by rememberInfiniteTransition("segmentedRing").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(FcMotion.planetSegmentedRingRotationDurationMillis, easing = LinearEasing)),
        label = "segmentedRingRotation",
    )
    // The low eight bits of the hash map onto 0..360; for example, 0x80 = 128 gives 128 / 255 *
    // 360, about 180.7 degrees.
    val startAngle = (userId.hashCode() and 0xff) / 255f * 360f + if (isSelected) rotation else 0f
    Box(
        modifier = modifier.size(size).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Padding of twice the ring width leaves a gap between the image and the arcs, which are
        // drawn across the full box.
        avatarImageContent(Modifier.fillMaxSize().padding(ringWidth * 2).clip(CircleShape))
        Canvas(Modifier.fillMaxSize()) {
            val stroke = ringWidth.toPx()
            // Three 100-degree arcs start 120 degrees apart, leaving 20-degree gaps; topLeft and
            // size are inset by half the stroke so the stroke stays inside the canvas.
            repeat(3) { segment ->
                drawArc(
                    color = if (isSelected) FcColors.success else FcColors.onSurface.copy(alpha = 0.5f),
                    startAngle = startAngle + segment * 120f,
                    sweepAngle = 100f,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}
