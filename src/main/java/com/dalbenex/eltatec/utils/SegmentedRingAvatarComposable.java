/*
 * Recompose lambda for SegmentedRingAvatar. It replays the call with the stored name, size, stroke
 * width, selection flag, modifier, badge slot and click handler, using the Composer that invoke
 * receives.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SegmentedRingAvatarComposable implements Function2 {
    public final int changedFlags;
    public final Function0 onClick;
    public final int defaultFlags;
    public final float strokeWidth;
    public final String name;
    public final float gap;

    public final List segments;
    public final Modifier modifier;
    /**
     * Stored in boxed form as a Dp. invoke unwraps it to its float with getValue() before the
     * call.
     */
    public final Dp size;

    public final boolean selected;
    /**
     * Badge slot lambda, passed to the avatar without being invoked.
     */
    public final Function3 badge;

    /**
     * The segments list and the gap are stored here too.
     */
    public SegmentedRingAvatarComposable(String name, float strokeWidth, List segments, float gap, Dp size, boolean selected, Modifier modifier, Function3 badge, Function0 onClick, int changedFlags, int defaultFlags) {
        this.name = name;
        this.strokeWidth = strokeWidth;
        this.segments = segments;
        this.gap = gap;
        this.size = size;
        this.selected = selected;
        this.modifier = modifier;
        this.badge = badge;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        // For example, a stored changedFlags of 0 reaches the avatar as updateChangedFlags(1), and
        // defaultFlags is passed on as it is.
        SegmentedRingAvatarKt.SegmentedRingAvatar_EX17JNY(this.name, this.size.getValue(), this.strokeWidth, this.selected, this.modifier, this.badge, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
