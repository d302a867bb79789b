/*
 * Two-argument callback that writes its first number, as a float, into a MutableFloatState, while
 * the second number is converted and discarded. Every kind does the same write.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FloatStateSetter implements Function2 {
    public final int kind;
    public final androidx.compose.runtime.MutableFloatState state;

    public FloatStateSetter(androidx.compose.runtime.MutableFloatState mutableFloatState, int i) {
        this.kind = i;
        this.state = mutableFloatState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Any Number is accepted and narrowed to float, so an Integer 3 is stored as 3.0f.
        float floatValue = ((Number) obj).floatValue();
        ((Number) obj2).floatValue();
        // kind selects no different behavior, since cases 0 to 2 and the default all write the
        // same value.
        switch (this.kind) {
            case 0:
                this.state.setFloatValue(floatValue);
                return Unit.INSTANCE;
            case 1:
                this.state.setFloatValue(floatValue);
                return Unit.INSTANCE;
            case 2:
                this.state.setFloatValue(floatValue);
                return Unit.INSTANCE;
            default:
                this.state.setFloatValue(floatValue);
                return Unit.INSTANCE;
        }
    }
}
