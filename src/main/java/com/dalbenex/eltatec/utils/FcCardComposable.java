/*
 * Recompose lambda for FcCard. It stores the modifier, corner radius, elevation, shape, background
 * and border colors, border stroke, shadow token and content slot, and replays the call with the
 * Composer given to invoke.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import com.dalbenex.eltatec.ui.component.theme.FcShadowToken;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class FcCardComposable implements Function2 {
    public final Shape shape;
    public final Modifier modifier;

    /**
     * The card's content slot, a three-argument lambda. It is handed to FcCard and not run here.
     */
    public final Function3 content;

    public final float elevation;

    /**
     * Border stroke handed to FcCard together with the separate borderColor. Both values are
     * passed every time.
     */
    public final BorderStroke borderStroke;
    public final float cornerRadius;
    public final long borderColor;

    /**
     * Which of the card's parameters used their defaults in the first call. It is forwarded as it
     * is.
     */
    public final int defaultFlags;
    public final FcShadowToken shadow;

    public final long backgroundColor;
    /**
     * Change bits from the first call. They are replayed with 1 ORed in, so 0 becomes 1 before
     * updateChangedFlags.
     */
    public final int changedFlags;


    public FcCardComposable(Modifier modifier, float cornerRadius, float elevation, Shape shape, long backgroundColor, long borderColor, BorderStroke borderStroke, FcShadowToken shadow, Function3 content, int changedFlags, int defaultFlags) {
        this.modifier = modifier;
        this.cornerRadius = cornerRadius;
        this.elevation = elevation;
        this.shape = shape;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.borderStroke = borderStroke;
        this.shadow = shadow;
        this.content = content;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // The p2 value is only unboxed, so the stored fields decide how the callee compares its
        // arguments on every replay.
        ExtensionUtilsKt.FcCard_AoUfN4Q(this.modifier, this.cornerRadius, this.elevation, this.shape, this.backgroundColor, this.borderColor, this.borderStroke, this.shadow, this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
