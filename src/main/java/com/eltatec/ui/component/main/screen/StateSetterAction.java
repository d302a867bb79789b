/*
 * Applies one fixed update, chosen by $id, to a single captured MutableState, letting one class
 * back many no-argument callbacks. Ids 0, 2, 3, 5, 8, 10, 19 and 23 set true. Ids 4, 6, 7, 9, 11,
 * 14, 20, 21, 27, 28 and any unknown id set false. Ids 12, 13, 22, 24 and 26 toggle, ids 15 and 25
 * clear to null, and ids 16 to 18 store a key string. Id 1 alone reads instead of writing and
 * returns a list.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.animation.EnterTransition;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class StateSetterAction implements Function0 {
    public final int $id;
    public final MutableState state;

    /**
     * The state's type is not checked here and must fit the id: a Boolean for the set and toggle
     * ids, and a String holder for ids 1 and 16 to 18.
     */
    public StateSetterAction(MutableState mutableState, int i) {
        this.$id = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        MutableState mutableState = this.state;
        switch (this.$id) {
            case 0:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                // Returns a one-element list of the current String instead of Unit. Example: a
                // state holding "startDay" yields a list containing just "startDay". A value that
                // is not a String throws ClassCastException here.
                return CollectionsKt.listOf((String) mutableState.getValue());
            case 2:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 3:
                {
                    mutableState.setValue(Boolean.TRUE);
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    mutableState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 5:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 7:
                {
                    mutableState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 8:
                {
                    mutableState.setValue(Boolean.TRUE);
                    return Unit.INSTANCE;
                }
            case 9:
                {
                    mutableState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 10:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 11:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 12:
                // Toggles by unboxing the current value, so true becomes false and false becomes
                // true. A null value would throw NullPointerException during unboxing.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 13:
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 14:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 15:
                // Writes null, so anything reading this state must accept null after this id runs.
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 16:
                // Stores a literal key, and ids 17 and 18 store "startTime" and "endDay" the same
                // way.
                mutableState.setValue("startDay");
                return Unit.INSTANCE;
            case 17:
                mutableState.setValue("startTime");
                return Unit.INSTANCE;
            case 18:
                mutableState.setValue("endDay");
                return Unit.INSTANCE;
            case 19:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 20:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 21:
                {
                    mutableState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 22:
                {
                    mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                    return Unit.INSTANCE;
                }
            case 23:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 24:
                {
                    mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                    return Unit.INSTANCE;
                }
            case 25:
                mutableState.setValue(null);
                return Unit.INSTANCE;
            case 26:
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 27:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 28:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
