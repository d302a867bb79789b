/*
 * Adapts a Compose State to a no-argument function, reading its value anew on each invoke so later
 * writes to the state are seen. Variant picks how that value is used. It may be run as a function
 * whose Boolean result is returned, or run for effect with Unit or TRUE returned. It may also be
 * returned directly as a PlanetAnnotationFrame or Boolean, or turned from a Number into an int.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateCallbackAction implements Function0 {
    // Selects how the state's value is read or invoked.
    public final int variant;
    public final State state;

    public StateCallbackAction(int variant, State state) {
        this.variant = variant;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                {
                    // The cast throws ClassCastException if the stored function returns anything
                    // but a Boolean. A null result passes through as null.
                    Boolean result = (Boolean) ((Function0) this.state.getValue()).invoke();
                    return result;
                }
            case 1:
                {
                    Boolean result = (Boolean) ((Function0) this.state.getValue()).invoke();
                    return result;
                }
            case 2:
                {
                    ((Function0) this.state.getValue()).invoke();
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    ((Function0) this.state.getValue()).invoke();
                    return Boolean.TRUE;
                }
            case 4:
                {
                    ((Function0) this.state.getValue()).invoke();
                    return Unit.INSTANCE;
                }
            case 5:
                return (PlanetAnnotationFrame) this.state.getValue();
            case 6:
                return (PlanetAnnotationFrame) this.state.getValue();
            case 7:
                {
                    Boolean value = (Boolean) this.state.getValue();
                    return value;
                }
            case 8:
                {
                    ((Function0) this.state.getValue()).invoke();
                    return Boolean.TRUE;
                }
            default:
                // Any variant above 8 lands here. For example, a stored Double 2.7 becomes 2.
                return ((Number) this.state.getValue()).intValue();
        }
    }
}
