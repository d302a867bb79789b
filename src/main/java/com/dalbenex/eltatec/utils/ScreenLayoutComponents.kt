/*
 * Lays out a full-screen composable as three stacked layers: the content, an optional backdrop
 * band across the top, and a navigation column holding the header. The header's measured height is
 * written into an int state and read back as the ribbon inset. That inset feeds both the content's
 * top padding and the band's height. Until the first measurement it is zero, so the content starts
 * padded by the status bar alone and recomposes once the header reports its size.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.common.LocalScreenBackdropHeader
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.sumPositiveFinite
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor

/**
 * Full-screen layout with a navigation bar placed below the status bar and, when enabled,
 * a progressive backdrop drawn behind the status bar and navigation bar.
 */
@JvmName("ScreenWithGradientHeader_ZHrjRmQ")
@Composable
fun ScreenWithGradientHeader(
    horizontalPadding: Dp = 0.dp,
    backgroundColor: Color = fcBackgroudColor,
    backdropEnabled: Boolean = true,
    header: @Composable () -> Unit,
    content: @Composable BoxScope.(contentTopPadding: Dp) -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val backdropState = rememberProgressiveBackdrop()
    // No backdrop is drawn here when LocalScreenBackdropHeader is true, even if backdropEnabled is
    // set.
    val useBackdrop = backdropEnabled && !LocalScreenBackdropHeader.current
    val statusBarHeightDp = statusBarHeightDp()

    // Measured height of the navigation bar in pixels
    var appBarHeightPxState = remember { mutableIntStateOf(0) }
    // When that local is false, the inset is the measured header height converted to dp. For
    // example, 168 px at density 3 gives 56.dp, and with a 24.dp status bar the content top
    // padding becomes 80.dp.
    val mainRibbonInset = if (LocalScreenBackdropHeader.current) {
        mainRibbonContentInset()
    } else {
        with(density) { appBarHeightPxState.intValue.toDp() }
    }
    val contentTopPadding = statusBarHeightDp + mainRibbonInset

    // Height of the backdrop band covering the status bar and the ribbon inset.
    val backgroundTopInset = Dp(mainRibbonInset.value.sumPositiveFinite(statusBarHeightDp.value))

    // Box children draw in declaration order, so the band sits over the content and the navigation
    // column sits over both.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Content Layer (Backdrop source)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .progressiveBackdropSource(backdropState, useBackdrop)
                .background(backgroundColor)
        ) {
            // Content receives the top padding as a parameter and must apply it itself; this Box
            // adds none.
            content(contentTopPadding)
        }

        // Header Layer
        if (useBackdrop && appBarHeightPxState.intValue > 0) {
            val isDarkTheme = SolarThemeController.activePhase.isDark

            // Shown only after the header has reported a positive height, which avoids a
            // zero-height band on the first frame.
            ProgressiveBackdrop(
                state = backdropState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(backgroundTopInset),
                header = true
            )
        }

        // Navigation Layer
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Places the header just below the status bar; horizontalPadding affects only this
            // column, not the content.
            Spacer(modifier = Modifier.height(statusBarHeightDp))

            // Navigation bar slot; its measured height sizes the backdrop band.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size: IntSize ->
                        appBarHeightPxState.intValue = size.height
                    }
            ) {
                // Any change in the header's height rewrites the state, which recomputes both the
                // content padding and the band height.
                header()
            }
        }
    }
}
