/*
 * Holds one fixed text shadow: 2dp blur, a 4dp downward offset and black at 1/32 alpha,
 * independent of the theme phase.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object FcTextShadows {
    val highContrast = FcTextShadowToken(
        blurRadius = 2.dp,
        offsetY = 4.dp,
        color = Color.Black.copy(alpha = 1f / 32f)
    )
}
