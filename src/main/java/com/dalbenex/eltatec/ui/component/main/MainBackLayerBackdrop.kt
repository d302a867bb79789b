/*
 * Draws a bottom-anchored progressive backdrop tall enough to cover the bottom bar, the system
 * navigation bar and the page margin. The navigation bar inset comes in pixels and is converted to
 * dp through the current density, so it can be added to the bar height.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.common.BackdropDirection
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

@Composable
fun AnimatedVisibilityScope.MainBackLayerBackdrop(progressiveBackdropState: ProgressiveBackdropState) {
    val density = LocalDensity.current
    val navigationBarHeight = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Only the 64 dp bar part goes through scaledDimension; the inset is added unscaled, e.g. a 24
    // dp inset stays 24 dp.
    val bottomBarHeight = scaledDimension(64.dp) + navigationBarHeight
    ProgressiveBackdrop(
        state = progressiveBackdropState,
        modifier = Modifier
            .fillMaxWidth()
            .height(FcSpacing.pageMargin + bottomBarHeight),
        direction = BackdropDirection.Bottom,
        header = false,
    )
}
