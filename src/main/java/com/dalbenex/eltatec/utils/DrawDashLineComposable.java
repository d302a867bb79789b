/*
 * Stores the arguments of one DrawDashLine call so that Compose can rerun it. invoke casts its
 * first argument to a Composer, only unboxes the second, and replays the stored color, stroke
 * width, dash and gap lengths, and modifier.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DrawDashLineComposable implements Function2 {
    public final float dashLength;
    /**
     * Default-parameter mask from the first call, passed on as it is.
     */
    public final int defaultFlags;
    /**
     * Change bits from the first call. For example, a value of 4 is replayed as 4 | 1 = 5 through
     * updateChangedFlags.
     */
    public final int changedFlags;
    public final float gapLength;

    public final float strokeWidth;
    public final Modifier modifier;

    public final long color;



    public DrawDashLineComposable(long color, float strokeWidth, float dashLength, float gapLength, Modifier modifier, int changedFlags, int defaultFlags) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.dashLength = dashLength;
        this.gapLength = gapLength;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        ExtensionUtilsKt.DrawDashLine_EjMuo3c(this.color, this.strokeWidth, this.dashLength, this.gapLength, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
