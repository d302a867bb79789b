/*
 * Holds the full argument set of an FcSymbolIcon_1YH7lEI call and repeats it on invoke with the
 * given Composer. An index field is stored and checked, but the index 0 branch and the fallback
 * branch make the same call with the same fields, so the outcome does not depend on index.
 * changedBits is forwarded with bit 0 set through updateChangedFlags, and defaultBits unchanged.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Calls {@code FcSymbolIcon} again with the captured arguments.
 */
public final class FcSymbolIconContent implements Function2 {
    /**
     * Compared only against 0 in invoke; every value leads to the same FcSymbolIcon_1YH7lEI call.
     */
    public final int index;
    public final ImageVector icon;
    public final FcSymbolAnimation animation;
    public final boolean animated;
    public final String contentDescription;
    public final Modifier modifier;
    /**
     * Passed as a raw long alongside the separate brush field; both reach the call unchanged.
     */
    public final long tint;
    public final boolean mirrored;
    public final Brush brush;
    public final int changedBits;
    public final int defaultBits;

    /**
     * index comes last in the parameter list but is the first field assigned; every other
     * parameter maps one to one onto the field of the same name.
     */
    public FcSymbolIconContent(
            final ImageVector icon,
            final FcSymbolAnimation animation,
            final boolean animated,
            final String contentDescription,
            final Modifier modifier,
            final long tint,
            final boolean mirrored,
            final Brush brush,
            final int changedBits,
            final int defaultBits,
            final int index
    ) {
        this.index = index;
        this.icon = icon;
        this.animation = animation;
        this.animated = animated;
        this.contentDescription = contentDescription;
        this.modifier = modifier;
        this.tint = tint;
        this.mirrored = mirrored;
        this.brush = brush;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        if (this.index == 0) {
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            FcSymbolEffectKt.FcSymbolIcon_1YH7lEI(this.icon, this.animation, this.animated, this.contentDescription, this.modifier, this.tint, this.mirrored, this.brush, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.defaultBits);
            return Unit.INSTANCE;
        }
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        FcSymbolEffectKt.FcSymbolIcon_1YH7lEI(this.icon, this.animation, this.animated, this.contentDescription, this.modifier, this.tint, this.mirrored, this.brush, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.defaultBits);
        return Unit.INSTANCE;
    }
}
