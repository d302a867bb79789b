package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Zero-argument callback that writes a fixed value into state, chosen by kind.
 */
public final class StateToggleAction implements Function0 {
    public final int kind;
    public final androidx.compose.runtime.MutableState state;

    public StateToggleAction(androidx.compose.runtime.MutableState mutableState, int i) {
        this.kind = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                StorylineDateScrubberKt.setFlag(this.state, false);
                return Unit.INSTANCE;
            case 1:
                StorylineDateScrubberKt.setFlag(this.state, false);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 3:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            // Any kind above 3 clears the state to null, so readers of this state must accept null
            // as well as true and false.
            default:
                this.state.setValue(null);
                return Unit.INSTANCE;
        }
    }
}
