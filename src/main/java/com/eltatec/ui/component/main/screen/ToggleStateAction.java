/*
 * Zero-argument action whose mode is fixed by constructor argument order. With the MutableState
 * given first, it collapses an expanded state or runs the current click callback. With the State
 * given first, it copies a float from that state into the mutable one.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleStateAction implements Function0 {
    public final int kind;
    public final androidx.compose.runtime.State onClickState;
    public final androidx.compose.runtime.MutableState expandedState;

    /**
     * Only argument order tells the two constructors apart, and this one sets kind 0.
     */
    public ToggleStateAction(androidx.compose.runtime.MutableState mutableState, androidx.compose.runtime.State state) {
        this.kind = 0;
        this.expandedState = mutableState;
        this.onClickState = state;
    }

    public ToggleStateAction(androidx.compose.runtime.State state, androidx.compose.runtime.MutableState mutableState) {
        this.kind = 1;
        this.onClickState = state;
        this.expandedState = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Collapse when expanded, otherwise run the current callback.
                if ((Boolean) this.expandedState.getValue()) {
                    this.expandedState.setValue(Boolean.FALSE);
                } else {
                    ((Function0) this.onClickState.getValue()).invoke();
                }
                // Both branches return true here, whereas kind 1 returns Unit.
                return Boolean.valueOf(true);
            default:
                // In this kind onClickState must hold a Number, which is narrowed to float before
                // it is stored in expandedState.
                float value = ((Number) this.onClickState.getValue()).floatValue();
                this.expandedState.setValue(value);
                return Unit.INSTANCE;
        }
    }
}
