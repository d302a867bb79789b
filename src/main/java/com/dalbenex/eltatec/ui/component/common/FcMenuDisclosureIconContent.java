/*
 * Repeats one FcMenuDisclosureIcon_iJQMabo call with a captured expanded flag and a colour held as
 * a raw long. invoke casts its first argument to Composer and unboxes the second. It then forwards
 * changedBits with bit 0 set through updateChangedFlags, plus defaultBits.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@code FcMenuDisclosureIcon} again with the captured arguments.
 */
public final class FcMenuDisclosureIconContent implements Function2 {
    public final boolean expanded;
    public final long color;
    public final int changedBits;
    public final int defaultBits;

    /**
     * Parameter order differs from the call order: expanded comes last here but first in invoke's
     * call.
     */
    public FcMenuDisclosureIconContent(
            final int changedBits,
            final int defaultBits,
            final long color,
            final boolean expanded
    ) {
        this.expanded = expanded;
        this.color = color;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        ProvidableCompositionLocal<Boolean> localFixedDarkMenu = FcDropdownMenuKt.getLocalFixedDarkMenu();
        FcDropdownMenuKt.FcMenuDisclosureIcon_iJQMabo(this.expanded, color, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return Unit.INSTANCE;
    }
}
