/*
 * Writes a fixed Boolean into a shared MutableState, chosen by variant. Variants 0, 4 and 7 write
 * true, while 1, 2, 5, 6, 8 and every other value except 3 write false.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ChatStateToggleAction implements Function0 {
    public final int variant;
    public final MutableState state;

    public ChatStateToggleAction(MutableState mutableState, int i) {
        this.variant = i;
        this.state = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MutableState mutableState = this.state;
        switch (this.variant) {
            case 0:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 3:
                // Variant 3 writes nothing. It reads the state as a String and returns a
                // one-element list, so it needs a state holding a String, and its caller gets a
                // List rather than Unit.
                return CollectionsKt.listOf((String) mutableState.getValue());
            case 4:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 5:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 6:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 7:
                mutableState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 8:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            // Catches 9 and any value outside 0 to 8, writing false.
            default:
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
