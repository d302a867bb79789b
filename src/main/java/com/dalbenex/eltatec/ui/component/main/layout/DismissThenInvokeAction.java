/*
 * Clears a shared MutableState flag and then runs a callback, as a no-argument action that returns
 * Unit.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissThenInvokeAction implements Function0<Unit> {
    public final int kind;
    public final Function0 callback;
    public final MutableState flag;

    public DismissThenInvokeAction(Function0 callback, MutableState flag, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public final Unit invoke() {
        // Every kind runs the same two steps, so kind does not change the result. The flag is set
        // to false before the callback runs, so the callback already sees false, and if the
        // callback throws, the flag stays cleared.
        switch (kind) {
            case 0:
                {
                    flag.setValue(Boolean.FALSE);
                    callback.invoke();
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    flag.setValue(Boolean.FALSE);
                    callback.invoke();
                    return Unit.INSTANCE;
                }
            default:
                {
                    flag.setValue(Boolean.FALSE);
                    callback.invoke();
                    return Unit.INSTANCE;
                }
        }
    }
}
