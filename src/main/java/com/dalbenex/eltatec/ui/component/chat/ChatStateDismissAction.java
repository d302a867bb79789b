/*
 * Closes a selection by writing false to visibleState and then passing the captured index to
 * onSelect. Because the state is cleared first, the callback already sees the hidden value and can
 * set it again without it being overwritten.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ChatStateDismissAction implements Function0 {
    public final Function1 onSelect;
    public final int index;
    public final MutableState visibleState;

    public ChatStateDismissAction(int i, MutableState mutableState, Function1 function1) {
        this.onSelect = function1;
        this.index = i;
        this.visibleState = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MutableState mutableState = this.visibleState;
        mutableState.setValue(false);
        this.onSelect.invoke(Integer.valueOf(this.index));
        return Unit.INSTANCE;
    }
}
