/*
 * Recompose lambda for ListItemDivider. It stores the start and end indents, the color and both
 * flag ints, and replays the call with the Composer that invoke receives.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ListItemDividerComposable implements Function2 {
    /**
     * Change bits from the first call. For example, 2 is replayed as 3 after the low bit is ORed
     * in.
     */
    public final int changedFlags;
    public final float startIndent;


    public final long color;
    /**
     * Mask of the divider parameters that used their defaults, forwarded as it is.
     */
    public final int defaultFlags;
    public final float endIndent;

    public ListItemDividerComposable(float startIndent, float endIndent, long color, int changedFlags, int defaultFlags) {
        this.startIndent = startIndent;
        this.endIndent = endIndent;
        this.color = color;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // The int given to invoke is unboxed and ignored, so only the stored flags reach the
        // divider.
        ExtensionUtilsKt.ListItemDivider_Dgg1HvE(this.startIndent, this.endIndent, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
