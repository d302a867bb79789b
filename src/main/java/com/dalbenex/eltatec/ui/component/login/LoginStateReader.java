/*
 * Read-only getter over shared animation or text state, chosen by kind: 0 reports whether an
 * Animatable has come to rest at exactly 1, 1 returns its current float value, and any other kind
 * returns the String held in a MutableState.
 */
package com.dalbenex.eltatec.ui.component.login;

import androidx.compose.animation.core.Animatable;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class LoginStateReader implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object state;

    public /* synthetic */ LoginStateReader(Object state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Animatable overshoot = (Animatable) this.state;
                // True only when the value equals 1.0f and no animation is running, so a value
                // passing through 1 mid-animation, or resting at 0.99, gives false.
                boolean isFullyVisible = ((Number) overshoot.getValue()).floatValue() == 1.0f && !overshoot.isRunning();
                return Boolean.valueOf(isFullyVisible);
            case 1:
                return Float.valueOf(((Number) ((Animatable) this.state).getValue()).floatValue());
            default:
                return (String) ((MutableState) this.state).getValue();
        }
    }
}
