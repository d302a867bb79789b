/*
 * Copies the accessibility touch-exploration state into a Compose MutableState, so composables
 * that read that state recompose when it turns on or off.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import android.view.accessibility.AccessibilityManager;

import androidx.compose.runtime.MutableState;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final MutableState state;

    public TouchExplorationListener(MutableState state) {
        this.state = state;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean z) {
        // The value is boxed because the MutableState is used without a type argument here.
        Boolean enabled = z;
        this.state.setValue(enabled);
    }
}
