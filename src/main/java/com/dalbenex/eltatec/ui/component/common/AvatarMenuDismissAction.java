/*
 * Sets a captured MutableState to false when invoked. Variant 0, 1 and every other value do the
 * same, so variant has no effect on the result.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AvatarMenuDismissAction implements Function0 {
    public final int variant;
    public final MutableState $expanded$delegate;

    public AvatarMenuDismissAction(MutableState mutableState, int i) {
        this.variant = i;
        // The state is written on every call, so invoking twice just sets false twice.
        this.$expanded$delegate = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                this.$expanded$delegate.setValue(false);
                return Unit.INSTANCE;
            case 1:
                this.$expanded$delegate.setValue(false);
                return Unit.INSTANCE;
            default:
                this.$expanded$delegate.setValue(false);
                return Unit.INSTANCE;
        }
    }
}
