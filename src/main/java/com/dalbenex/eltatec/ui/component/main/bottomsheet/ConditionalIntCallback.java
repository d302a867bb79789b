/*
 * Wraps an int-taking callback as a no-argument Function0 bound to one int value.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConditionalIntCallback implements Function0 {
    public final boolean enabled;
    public final Function1 callback;
    public final int value;

    public ConditionalIntCallback(int value, boolean enabled, Function1 callback) {
        this.enabled = enabled;
        this.callback = callback;
        this.value = value;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The callback runs only when enabled is false; when enabled is true, invoke does nothing
        // and just returns Unit. The int is boxed to Integer because Function1 takes an Object.
        if (!this.enabled) {
            Integer value = this.value;
            this.callback.invoke(value);
        }
        return Unit.INSTANCE;
    }
}
