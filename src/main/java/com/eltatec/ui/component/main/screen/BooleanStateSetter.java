/*
 * Sets one captured Compose MutableState to a fixed Boolean chosen by an integer id, so one class
 * can serve as many different no-argument callbacks. The constructor stores the state and the id,
 * and invoke writes the value and returns Unit. Ids 1, 2, 8, 9, 11, 16, 18, 20, 21, 22, 24, 26 and
 * 27 write true. Ids 0, 3 to 7, 10, 12 to 15, 17, 19, 23, 25 and 28 write false. The state is only
 * written, never read.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Its only state is two final fields, so an instance has the same effect however many times it is
 * invoked.
 */
public final class BooleanStateSetter implements Function0 {
    /**
     * Picks the branch in invoke and is final, so a given instance always writes the same value.
     */
    public final int id;
    public final MutableState stateVariable;

    /**
     * Takes the state first and the id second, the reverse of the field order; the id is not
     * checked here.
     */
    public BooleanStateSetter(MutableState mutableState, int i) {
        this.id = i;
        this.stateVariable = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Every branch returns this same Unit.INSTANCE as the Function0 result.
        Unit unit = Unit.INSTANCE;
        int i = this.id;
        MutableState mutableState = this.stateVariable;
        // Example: new BooleanStateSetter(state, 8).invoke() sets state to true, and id 3 sets it
        // to false; each branch writes without reading the old value first.
        switch (i) {
            case 0: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 1: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 2:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 3:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 4:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 5:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 6:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 7:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 8: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 9:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 10:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 11: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 12: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 13: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 14: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 15: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 16: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 17: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 18: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 19: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 20: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 21:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 22:
                // 22 and 23 are a pair: exporting set to true, then to false.
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 23:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 24:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 25:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 26: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 27:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 28:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            default:
                // Any id not listed above ends here and sets false.
                mutableState.setValue(Boolean.FALSE);
                return unit;
        }
    }
}
