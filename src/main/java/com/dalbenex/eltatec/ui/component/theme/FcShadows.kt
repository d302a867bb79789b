/*
 * Builds drop shadow tokens (blur radius, downward offset and translucent black) from a layer
 * number and flags. The dark flag defaults to the current SolarThemeController phase, so the
 * getter properties recompute on every read and follow theme changes. highContrast and cardDeck
 * are built once with fixed values and do not follow the theme. Role properties such as media and
 * translucentControl just return layer tokens.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object FcShadows {
    fun createLayer(
        layer: Int,
        highContrast: Boolean = false,
        dark: Boolean = SolarThemeController.activePhase.isDark,
        elevated: Boolean = false
    ): FcShadowToken {
        val blur: Dp
        val offset: Dp
        // Any layer other than 1, 2 or 3 throws IllegalStateException.
        when (layer) {
            1 -> {
                blur = 3.dp
                offset = 1.dp
            }
            2 -> {
                blur = 6.dp
                offset = 2.dp
            }
            3 -> {
                blur = 12.dp
                offset = 6.dp
            }
            else -> error("Unsupported shadow layer: $layer")
        }

        // Elevated ignores highContrast. Otherwise highContrast doubles the alpha: plain is 1/32
        // in light and 0.125 in dark, and strong is 1/16 and 0.25.
        val alpha = if (elevated) {
            if (dark) 0.50f else 0.25f
        } else if (dark) {
            if (highContrast) 0.25f else 0.125f
        } else {
            if (highContrast) 1f / 16f else 1f / 32f
        }
        return FcShadowToken(blur, offset, Color.Black.copy(alpha = alpha))
    }

    val layer1: FcShadowToken get() = createLayer(1)
    val layer1Strong: FcShadowToken get() = createLayer(1, highContrast = true)
    val layer2: FcShadowToken get() = createLayer(2)
    val layer2Strong: FcShadowToken get() = createLayer(2, highContrast = true)
    val layer3: FcShadowToken get() = createLayer(3)
    val highContrast = FcShadowToken(
        blurRadius = 2.dp,
        offsetY = 4.dp,
        color = Color.Black.copy(alpha = 1f / 32f)
    )

    /** The shadow beneath media; same as [layer2]. */
    val media: FcShadowToken get() = layer2

    val translucentControl: FcShadowToken get() = layer1Strong

    /** The shadow beneath the slide knob's base. */
    val slideKnobBase: FcShadowToken get() = layer1Strong

    /** The fixed shadow of the card deck. */
    val cardDeck = FcShadowToken(
        blurRadius = 8.dp,
        offsetY = 2.dp,
        color = Color.Black.copy(alpha = 0.125f)
    )
}
