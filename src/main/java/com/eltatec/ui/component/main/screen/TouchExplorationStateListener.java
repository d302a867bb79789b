/*
 * Accessibility listener that copies each touch-exploration state change into enabledState, so
 * Compose state follows the system setting.
 */
package com.eltatec.ui.component.main.screen;

import android.view.accessibility.AccessibilityManager;

import androidx.compose.runtime.MutableState;

public final class TouchExplorationStateListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    // Selects which call site this instance serves.
    public final int variant;
    /**
     * Receives the new boolean on every callback, boxed as the state's value.
     */
    public final MutableState enabledState;

    public TouchExplorationStateListener(MutableState enabledState, int variant) {
        this.variant = variant;
        this.enabledState = enabledState;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        // All three branches write the same value, so variant marks only the building site and has
        // no effect on the result.
        switch (variant) {
            case 0:
                enabledState.setValue(enabled);
                return;
            case 1:
                enabledState.setValue(enabled);
                return;
            default:
                enabledState.setValue(enabled);
                return;
        }
    }
}
