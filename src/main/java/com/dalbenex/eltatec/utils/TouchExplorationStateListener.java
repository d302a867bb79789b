/*
 * Mirrors the accessibility touch-exploration flag into a MutableState. Each callback from
 * AccessibilityManager writes the new Boolean, and every kind does the same write.
 */
package com.dalbenex.eltatec.utils;

import android.view.accessibility.AccessibilityManager;

import androidx.compose.runtime.MutableState;

public final class TouchExplorationStateListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final MutableState state;
    public final int kind;

    public TouchExplorationStateListener(MutableState mutableState, int kind) {
        this.kind = kind;
        this.state = mutableState;
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean enabled) {
        switch (this.kind) {
            case 0:
                MutableState mutableState = this.state;
                mutableState.setValue(Boolean.valueOf(enabled));
                break;
            default:
                MutableState mutableState2 = this.state;
                mutableState2.setValue(Boolean.valueOf(enabled));
                break;
        }
    }
}
