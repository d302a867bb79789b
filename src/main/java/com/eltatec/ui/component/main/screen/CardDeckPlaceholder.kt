/*
 * Draws a decorative three-card stack on a Canvas: two back cards tilted left and right, and a
 * front card with three gold dots sweeping across it. The phase string picks the motion. In
 * "idle", the back cards spring further apart. In "idle", "reading" and "finding", a
 * back-and-forth scan also moves the dots. When system animators are disabled, the fan snaps
 * instead of springing and the scan holds at 0.5, so the picture is still. Its semantics are
 * cleared, so accessibility services skip it.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcMotion

@Composable
fun CardDeckPlaceholder(phase: String) {
    // False when system animations are turned off; every animated value below then snaps or stays
    // fixed.
    val animate = ValueAnimator.areAnimatorsEnabled()
    // Fan targets 14 in idle, else 0; at 14 each back card shifts 22.4 px sideways and turns a
    // further 8.4 degrees.
    val fan by animateFloatAsState(
        targetValue = if (phase == "idle") 14f else 0f,
        animationSpec = if (animate) FcMotion.springSpec() else snap(),
        label = "cardDeckFan",
    )
    // The scan runs from 0 to 1 over 2400 ms and back again, only while animations are on and the
    // phase is one of the three listed.
    val scan = if (animate && phase in listOf("idle", "reading", "finding")) {
        val infinite = rememberInfiniteTransition(label = "cardDeck")
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "cardDeckScan",
        ).value
    } else {
        // At the fixed 0.5, the three dots rest at about 0.5, 0.83 and 0.17 of their span.
        0.5f
    }
    // At the 240 dp width cap, the aspect ratio gives a height of about 224 dp.
    Canvas(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .aspectRatio(1.0714285f)
            .clearAndSetSemantics { },
    ) {
        // Each pair is a sideways shift and a rotation in degrees; the unrotated front card comes
        // last, so it is painted on top.
        val layers = listOf(
            -fan * 1.6f to -34f - fan * 0.6f,
            fan * 1.6f to 34f + fan * 0.6f,
            0f to 0f,
        )
        val w = size.width
        val h = size.height
        // Cards fill 78% by 86% of the canvas and are centred; e.g. w=600 gives cardW=468 and
        // baseX=66.
        val cardW = w * 0.78f
        val cardH = h * 0.86f
        val baseX = (w - cardW) / 2f
        val baseY = (h - cardH) / 2f
        layers.forEachIndexed { i, (dx, rot) ->
            val inset = i * w * 0.055f
            // Only the front card's top rises, by 6% of the height. Back cards pivot 10% down from
            // their top.
            val topRaised = if (i == 2) -h * 0.06f else 0f
            val topRaiseRatio = if (i == 2) 1f else 0.10f
            // A trapezoid whose bottom edge flares 3% of the card width past each side.
            val outline = Path().apply {
                moveTo(baseX + inset + dx, baseY + topRaised)
                lineTo(baseX + inset + cardW + dx, baseY + topRaised)
                lineTo(baseX + inset + cardW * 1.03f + dx, baseY + cardH)
                lineTo(baseX + inset - cardW * 0.03f + dx, baseY + cardH)
            }
            val pivot = Offset(
                baseX + inset + cardW * 0.5f + dx,
                baseY + cardH * topRaiseRatio,
            )
            rotate(rot, pivot = pivot) {
                // The front card gets a stronger cream fill (0.07 against 0.04 alpha) and a
                // heavier gold outline.
                drawPath(
                    outline,
                    color = Color(1f, 0.95f, 0.84f, if (i == 2) 0.07f else 0.04f),
                    style = Fill,
                )
                drawPath(
                    outline,
                    color = AppColors.parchmentGold.copy(if (i == 2) 0.35f else 0.16f),
                    style = Stroke(width = if (i == 2) 1.5f else 1f),
                )
                // Three text-like lines at 26%, 46% and 66% of the card height, with right ends at
                // 82%, 68% and 54% of its width.
                repeat(3) { line ->
                    val y = baseY + topRaised + cardH * (0.26f + line * 0.2f)
                    val left = baseX + inset + cardW * 0.18f + dx
                    val right = baseX + inset + cardW * (0.82f - line * 0.14f) + dx
                    drawLine(
                        color = PlanetInk.copy(alpha = 0.42f),
                        start = androidx.compose.ui.geometry.Offset(left, y),
                        end = androidx.compose.ui.geometry.Offset(right, y),
                        strokeWidth = 1.2f,
                        cap = StrokeCap.Round,
                    )
                }
                if (i == 2) {
                    val glintSpan = cardW * 0.7f
                    val left = baseX + inset + dx
                    repeat(3) { dot ->
                        val across = ((scan * glintSpan + dot * glintSpan / 3f) % glintSpan)
                        val glowX = left + across
                        drawCircle(
                            color = AppColors.parchmentGold.copy(0.7f),
                            radius = 3f,
                            center = androidx.compose.ui.geometry.Offset(glowX, baseY + h * 0.16f),
                        )
                    }
                }
            }
        }
    }
}

/** The gold the placeholder cards are outlined and glinted with. */
private object AppColors {
    val parchmentGold = Color(0xFFD8B46A)
}

/** The ink of the text lines drawn on the placeholder cards. */
private val PlanetInk = Color(0xFF3A2E22)
