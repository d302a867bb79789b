/*
 * Writes one fixed Boolean into a MutableState each time it runs. The value depends only on kind,
 * so repeated calls leave the same value in place.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Sets a boolean state flag; the kind selects which call site this action belongs to.
public final class FlagSetAction implements Function0 {
    public final int kind;
    public final MutableState flag;

    public FlagSetAction(MutableState flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        MutableState flag = this.flag;
        // Only kinds 4 and 6 set the flag to true; kinds 0, 1, 2, 3 and 5 and every other value,
        // negatives included, set it to false.
        switch (kind) {
            case 0:
                flag.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 1:
                flag.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                {
                    flag.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    flag.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 4:
                // With kind 4 the flag reads true after invoke, whatever it held before.
                flag.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 5:
                flag.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 6:
                {
                    flag.setValue(Boolean.TRUE);
                    return Unit.INSTANCE;
                }
            default:
                {
                    flag.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
        }
    }
}
