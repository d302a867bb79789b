/*
 * Works out drawer heights from the layer flags and the sheet offset and exposes them through
 * composition locals. It then renders MainScreenBackdropContent inside that scope, using the scrim
 * alpha as the dim amount.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.eltatec.ui.component.main.screen.LocalDrawerOcclusionHeight
import com.eltatec.ui.component.main.screen.LocalDrawerVisibleHeight

@OptIn(ExperimentalMaterial3Api::class)
internal class MainScreenDrawerProvider(
    private val isFrontLayerOpen: Boolean,
    private val isBackLayerLocked: Boolean,
    private val activity: MainActivity,
    private val defaultVisibleHeight: Dp,
    private val profileVisibleHeight: Dp,
    private val density: Density,
    private val sheetHeightPx: Float,
    private val fallbackOffset: Float,
    private val sheetState: SheetState,
    private val scrimAlpha: Float
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The profile height applies while the front layer is closed and either the back layer is
        // unlocked or profile screenshot mode is on; otherwise the default height applies.
        val visibleHeight = if (!isFrontLayerOpen && (!isBackLayerLocked || activity.mainViewModel.profileScreenshotMode)) {
            profileVisibleHeight
        } else {
            defaultVisibleHeight
        }
        val settledOffset = if (isFrontLayerOpen || isBackLayerLocked) {
            null
        } else {
            // requireOffset throws before the sheet has an offset, and runCatching then falls back
            // to the supplied offset.
            runCatching { sheetState.requireOffset() }.getOrElse { fallbackOffset }
        }
        // Part of the sheet height not covered by the current offset
        val hiddenHeightPx = settledOffset
            ?.let { offset -> (sheetHeightPx - offset).coerceAtLeast(0f) }
        // For example, an 800px sheet at offset 500 leaves 300px, which is converted to dp. With
        // an open or locked layer the offset is null, so the default height is used.
        val settledVisibleHeight = hiddenHeightPx
            ?.let { height -> with(density) { height.toDp() } }
            ?: defaultVisibleHeight
        CompositionLocalProvider(
            LocalDrawerVisibleHeight provides visibleHeight,
            LocalDrawerOcclusionHeight provides settledVisibleHeight
        ) {
            MainScreenBackdropContent(
                isFrontLayerOpen = isFrontLayerOpen,
                isBackLayerLocked = isBackLayerLocked,
                dimAmount = scrimAlpha
            ).invoke()
        }
    }
}
