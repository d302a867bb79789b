/*
 * No-argument action that writes a Boolean MutableState, the write chosen by kind: 0 toggles it, 1
 * and 2 set it true, one through AdventureSummaryScreenKt.setBooleanState and the other directly,
 * and any other kind sets it false through setBooleanState.
 */
package com.dalbenex.eltatec.ui.component.debug;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class StateFlagAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ MutableState state;

    public /* synthetic */ StateFlagAction(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MutableState state = this.state;
                // The state must already hold a non-null Boolean, since a null would throw when
                // unboxed. Example: true becomes false, and a second call restores true.
                Boolean isActive = (Boolean) state.getValue();
                state.setValue(Boolean.valueOf(!isActive.booleanValue()));
                return Unit.INSTANCE;
            case 1:
                AdventureSummaryScreenKt.setBooleanState(this.state, true);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                AdventureSummaryScreenKt.setBooleanState(this.state, false);
                return Unit.INSTANCE;
        }
    }
}
