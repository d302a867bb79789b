/*
 * Hides a shared Boolean state and then reports a checked value to a one-argument callback. The
 * constructor that built the instance decides the value: id 0 reports checked unchanged, and id 1
 * reports its opposite.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ToggleCallbackAction implements Function0 {
    public final int id;
    public final Function1 onCheckedChange;
    public final MutableState visibleState;
    public final boolean checked;

    /**
     * Putting the Boolean first selects id 1. Only the parameter order tells the two constructors
     * apart, so swapping the arguments changes the behaviour.
     */
    public ToggleCallbackAction(boolean z, Function1 function1, MutableState mutableState) {
        this.id = 1;
        this.checked = z;
        this.onCheckedChange = function1;
        this.visibleState = mutableState;
    }

    public ToggleCallbackAction(Function1 function1, boolean z, MutableState mutableState) {
        this.id = 0;
        this.onCheckedChange = function1;
        this.checked = z;
        this.visibleState = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.id;
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.visibleState;
        boolean z = this.checked;
        switch (i) {
            case 0:
                // The state is cleared before the callback runs, so the callback already sees it
                // as false.
                mutableState.setValue(Boolean.FALSE);
                this.onCheckedChange.invoke(Boolean.valueOf(z));
                return unit;
            default:
                Boolean bool = Boolean.FALSE;
                mutableState.setValue(bool);
                Function1 function1 = this.onCheckedChange;
                // Example: a checked of true reports false, and a checked of false reports true.
                if (!z) {
                    function1.invoke(Boolean.TRUE);
                } else {
                    function1.invoke(bool);
                }
                return unit;
        }
    }
}
