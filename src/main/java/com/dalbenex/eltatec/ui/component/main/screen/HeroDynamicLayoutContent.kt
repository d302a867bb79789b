package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.data.model.DynamicLayout

@Composable
fun AnimatedVisibilityScope.HeroDynamicLayoutContent(
    layout: DynamicLayout,
    radius: Float,
    offsetX: Float,
    offsetY: Float,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // Uses the shared preview with the flag set to true. Radius and offsets pass through
    // unchanged.
    showDynamicLayoutPreview(layout, true, radius, offsetX, offsetY, onPrimary, onSecondary)
}
