/*
 * Reads a Compose State each time it is invoked: mode 0 returns the value as a Dp, and every other
 * mode treats the value as a no-argument function, calls it and returns Unit.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.State;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateValueAction implements Function0 {
    public final int mode;
    public final State state;

    public StateValueAction(int mode, State state) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                // getValue runs at call time, so the latest Dp is returned; a non-Dp value throws
                // ClassCastException.
                return (Dp) this.state.getValue();
            }
            case 1: {
                ((Function0) this.state.getValue()).invoke();
                return Unit.INSTANCE;
            }
            default: {
                ((Function0) this.state.getValue()).invoke();
                return Unit.INSTANCE;
            }
        }
    }
}
