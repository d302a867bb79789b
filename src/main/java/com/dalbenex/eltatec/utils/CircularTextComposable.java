/*
 * Stores every argument of one CircularText call so that Compose can run it again. invoke takes
 * the Composer and an int, only unboxes the int, and replays the call with the stored text, size,
 * modifier, color, direction, start angle, reverse flag and center icon.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CircularTextComposable implements Function2 {
    /**
     * These are the change bits from the first call. They are replayed with the low bit set and
     * then passed through updateChangedFlags.
     */
    public final int changedFlags;
    public final ImageVector centerIcon;
    /**
     * Marks which parameters used their defaults in the first call. It is passed to the callee as
     * it is.
     */
    public final int defaultFlags;
    public final String text;
    public final boolean reversed;
    public final float sizeDp;
    public final Modifier modifier;
    public final long color;

    public final int startAngle;
    public final boolean clockwise;

    public CircularTextComposable(String text, float sizeDp, Modifier modifier, long color, boolean clockwise, int startAngle, boolean reversed, ImageVector centerIcon, int changedFlags, int defaultFlags) {
        this.text = text;
        this.sizeDp = sizeDp;
        this.modifier = modifier;
        this.color = color;
        this.clockwise = clockwise;
        this.startAngle = startAngle;
        this.reversed = reversed;
        this.centerIcon = centerIcon;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // The flags come from the stored fields, not from p2. For example, a changedFlags of 6
        // becomes 6 | 1 = 7 before updateChangedFlags sees it.
        ExtensionUtilsKt.CircularText_oGvCsjs(this.text, this.sizeDp, this.modifier, this.color, this.clockwise, this.startAngle, this.reversed, this.centerIcon, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
