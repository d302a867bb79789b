/*
 * Draws a pill-shaped drag handle whose look scales linearly with progress. At progress 0 the rim
 * is invisible, the padding is 14dp and the inner bar is faint. As progress rises, the rim,
 * padding, bar width and bar opacity all grow, while the theme phase only scales the rim.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind

val expansionGrabberTargetWidth: Dp = 96.dp

val expansionGrabberTargetHeight: Dp = 48.dp

@Composable
fun ExpansionGrabberBar(progress: Float, modifier: Modifier = Modifier) {
    val phase = SolarThemeController.activePhase
    // The dark phase dims the rim to a quarter of its strength.
    val isDark = phase.isDark
    // Rim alpha is 0.5 × progress, quartered in dark: at progress 0.5 it is 0.25 in light and
    // 0.0625 in dark. Horizontal padding is 14 + 2 × progress, so 15dp at progress 0.5.
    Box(
        modifier
            .shadowBehind(FcShadows.layer1Strong, pillShape)
            .background(FcColors.surface, pillShape)
            .border(
                1.5.dp,
                FcRimLight.rimLightColor(0.5f).copy(
                    alpha = 0.5f / (if (isDark) 4f else 1f) * progress,
                ),
                pillShape,
            )
            .padding(horizontal = (14 + 2 * progress).dp, vertical = 6.dp),
    ) {
        // The inner bar goes from 18dp wide at 0.3 alpha (progress 0) to 22dp at full alpha
        // (progress 1); at progress 0.5 it is 20dp at 0.65.
        Box(
            Modifier
                .width((18 + 4 * progress).dp)
                .height(3.dp)
                .background(
                    FcColors.onSurface.copy(alpha = 0.3f + 0.7f * progress),
                    pillShape))
    }
}
