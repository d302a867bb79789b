package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState

/**
 * Restores the button scale to its neutral size.
 */
private suspend fun resetScale(scale: MutableFloatState) {
    // Snaps straight to 1f with no animation.
    scale.floatValue = 1f
}
