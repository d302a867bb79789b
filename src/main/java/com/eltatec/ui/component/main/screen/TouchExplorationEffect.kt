/*
 * Serves as a DisposableEffect body that adds a TouchExplorationStateListener to the accessibility
 * manager and removes it on dispose. The listener is built with touchExplorationState and a
 * variant number chosen from index.
 */
package com.eltatec.ui.component.main.screen

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// The index picks the screen the effect belongs to and the matching listener variant.
private class TouchExplorationEffect(
    private val accessibilityManager: AccessibilityManager,
    private val touchExplorationState: MutableState<Boolean>,
    private val index: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each branch keeps its own listener reference, so onDispose removes exactly the instance it
     * added. A fresh listener built at removal time would leave the original registered.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        when (index) {
            0 -> {
                val listener = TouchExplorationStateListener(touchExplorationState, 0)
                accessibilityManager.addTouchExplorationStateChangeListener(listener)
                scope.onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
            }

            1 -> {
                val listener = TouchExplorationStateListener(touchExplorationState, 1)
                accessibilityManager.addTouchExplorationStateChangeListener(listener)
                scope.onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
            }

            else -> {
                // Any index other than 0 or 1, including negative values, uses variant 2; for
                // example, index 5 builds listener variant 2.
                val listener = TouchExplorationStateListener(touchExplorationState, 2)
                accessibilityManager.addTouchExplorationStateChangeListener(listener)
                scope.onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
            }
        }
}
