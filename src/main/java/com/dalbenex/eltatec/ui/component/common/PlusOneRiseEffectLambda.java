/*
 * Keeps the value, active flag and completion callback of one PlusOneRiseEffect call and re-issues
 * that call with the Composer it is invoked with.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlusOneRiseEffectLambda implements Function2 {
    public final boolean active;
    public final int changedFlags;
    public final int defaultFlags;
    public final Function0 onComplete;
    public final int value;

    public PlusOneRiseEffectLambda(int i, boolean z, Function0 function0, int i2, int i3) {
        this.value = i;
        this.active = z;
        this.onComplete = function0;
        // Changed mask; on each invoke bit 0 is set and the result goes through
        // updateChangedFlags, while defaultFlags goes through untouched.
        this.changedFlags = i2;
        this.defaultFlags = i3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        PlusOneRiseEffectKt.PlusOneRiseEffect(this.value, this.active, this.onComplete, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
