package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Token for shadow definitions in Compose.
 */
data class FcShadowToken(
    val blurRadius: Dp,
    val offsetY: Dp,
    val color: Color,
    val offsetX: Dp = 0.dp,
)
