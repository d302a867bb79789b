/*
 * Value holder for a text shadow's blur, vertical offset and color.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class FcTextShadowToken(
    val blurRadius: Dp,
    val offsetY: Dp,
    val color: Color
)
