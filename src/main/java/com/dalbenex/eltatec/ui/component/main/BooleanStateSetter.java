/*
 * Wraps a Compose MutableState in a no-argument Kotlin callback that writes a fixed boolean,
 * chosen by variant, each time it is invoked and then returns Unit.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Sets a boolean state to true or false depending on {@code variant}. */
public final class BooleanStateSetter implements Function0 {
    public final int variant;
    public final MutableState state;

    public BooleanStateSetter(MutableState mutableState, int variant) {
        this.variant = variant;
        this.state = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Variants 0 and 2 write true, and variants 1, 3 and 4 write false. Every other value,
        // negative ones included, falls to the default and writes true, so variant 7 sets true.
        switch (this.variant) {
            case 0:
                this.state.setValue(true);
                return Unit.INSTANCE;
            case 1:
                this.state.setValue(false);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(true);
                return Unit.INSTANCE;
            case 3:
                this.state.setValue(false);
                return Unit.INSTANCE;
            case 4:
                this.state.setValue(false);
                return Unit.INSTANCE;
            default:
                this.state.setValue(true);
                return Unit.INSTANCE;
        }
    }
}
