/*
 * Paints a white flash over a composable's own pixels that fades with the entrance accent, so
 * content glows once on arrival and then settles.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController

/**
 * Shine drawn over the content, scaled by the entrance accent; half as strong
 * in the dark phase.
 */
fun Modifier.arrivalShine(): Modifier = composed {
    // Because visible is fixed to true, the accent starts at 1 on first composition when animators
    // are enabled, then fades after a small-movement hold.
    val accent = rememberEntranceAccent(
        visible = true,
        holdMillis = FcMotion.smallMovementDurationMillis,
        movement = FcMotion.Movement.Large,
        key = null,
    )
    val bandScale =
        if (SolarThemeController.activePhase.isDark) 0.5f else 1.0f
    // Offscreen compositing makes the SrcAtop fill blend only against this node's drawn content,
    // not what lies behind it.
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // Example: an accent of 0.6 in the dark phase gives alpha 0.3.
            val alpha = accent.value * bandScale
            if (alpha > 0f) {
                drawRect(Color.White, alpha = alpha, blendMode = BlendMode.SrcAtop)
            }
        }
}
