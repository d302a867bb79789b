/*
 * Draws the back-layer screen under a black overlay whose opacity follows the dim amount. It acts
 * as a composable lambda that a provider can invoke directly.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.dalbenex.eltatec.ui.component.theme.SolarThemeController

internal class MainScreenBackdropContent(
    private val isFrontLayerOpen: Boolean,
    private val isBackLayerLocked: Boolean,
    private val dimAmount: Float
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Box(modifier = Modifier.fillMaxSize()) {
            MainBackLayerScreen()
            // Dim the back layer only in dark phases while no layer is open or locked
            val alpha =
                if (SolarThemeController.activePhase.isDark && !isFrontLayerOpen && !isBackLayerLocked) {
                    // A non-finite amount such as NaN gives no dimming. Otherwise the amount is
                    // clamped to 0..1 and scaled, so 0.5 gives alpha 0.16 and 2 gives the cap of
                    // 0.32.
                    if (dimAmount.isFinite()) {
                        (dimAmount.coerceIn(
                            0f,
                            1f
                        ) * 0.32f)
                    } else {
                        0f
                    }
                } else {
                    0f
                }

            // This Box comes after the back layer inside the same Box, so the overlay is drawn on
            // top of it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = alpha))
            )
        }
    }
}
