/*
 * Wraps a Function0 so that running this action runs the callback once and returns Unit, whatever
 * the callback returned.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RunCallbackAction implements Function0 {
    public final int kind;
    public final Function0 callback;

    public RunCallbackAction(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Function0 callback = this.callback;
        // Both branches do the same, so kind has no effect; an exception from the callback passes
        // straight out.
        switch (kind) {
            case 0:
                {
                    callback.invoke();
                    return Unit.INSTANCE;
                }
            default:
                {
                    callback.invoke();
                    return Unit.INSTANCE;
                }
        }
    }
}
