/*
 * Recompose lambda that replays LoadingCircle with the stored alpha, duration in milliseconds,
 * looping flag, modifier and image bitmap, using the Composer that invoke receives.
 */
package com.dalbenex.eltatec.utils;

import kotlin.Unit;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ImageBitmap;

import kotlin.jvm.functions.Function2;

public final class ImageBitmapAnimationComposable implements Function2 {
    /**
     * Change bits from the first call. This is the only flag value stored, since LoadingCircle is
     * called without a default mask.
     */
    public final int changedFlags;

    /**
     * Animation length in milliseconds, passed to LoadingCircle as a long.
     */
    public final long durationMillis;

    public final float alpha;
    public final Modifier modifier;

    /**
     * Forwarded to LoadingCircle together with the duration. This class does not interpret it.
     */
    public final boolean looping;
    public final ImageBitmap image;

    public ImageBitmapAnimationComposable(float alpha, long durationMillis, boolean looping, Modifier modifier, ImageBitmap image, int changedFlags) {
        this.alpha = alpha;
        this.durationMillis = durationMillis;
        this.looping = looping;
        this.modifier = modifier;
        this.image = image;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // As in the sibling lambdas, changedFlags goes through with the forced bit, and the
        // callee's result is returned as is.
        AnimationUtilsKt.LoadingCircle(this.alpha, this.durationMillis, this.looping, this.modifier, this.image, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
