/*
 * Recompose lambda for SlideToUnlockButton. It stores the modifier, start and end padding,
 * duration, label, color, thumb content slot and unlock handler, and replays the call with the
 * Composer that invoke receives.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class SlideToUnlockButtonComposable implements Function2 {
    public final long color;


    public final Modifier modifier;


    /**
     * Composable slot drawn as the thumb. It is forwarded without being invoked.
     */
    public final Function2 thumbContent;

    /**
     * Unlock callback. It is only passed on, never called here.
     */
    public final Function0 onUnlock;
    public final float startPadding;
    public final float endPadding;
    public final int defaultFlags;

    /**
     * Duration passed as a long to SlideToUnlockButton, which decides what it means.
     */
    public final long duration;
    public final String label;
    /**
     * Change bits from the first call. For example, 6 is replayed as 7 after the low bit is ORed
     * in.
     */
    public final int changedFlags;


    public SlideToUnlockButtonComposable(Modifier modifier, float startPadding, float endPadding, long duration, String label, long color, Function2 thumbContent, Function0 onUnlock, int changedFlags, int defaultFlags) {
        this.modifier = modifier;
        this.startPadding = startPadding;
        this.endPadding = endPadding;
        this.duration = duration;
        this.label = label;
        this.color = color;
        this.thumbContent = thumbContent;
        this.onUnlock = onUnlock;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // The int given to invoke is unboxed but not used. Only the stored flags, changedFlags
        // with 1 ORed in and defaultFlags as it is, reach the button.
        ExtensionUtilsKt.SlideToUnlockButton_ZKx01wg(this.modifier, this.startPadding, this.endPadding, this.duration, this.label, this.color, this.thumbContent, this.onUnlock, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
