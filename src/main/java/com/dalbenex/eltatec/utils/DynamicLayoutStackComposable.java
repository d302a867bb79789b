/*
 * Replays one DynamicLayoutStack call when Compose recomposes. It passes the stored layout,
 * modifier, horizontal and vertical padding, and the expanded and scrollable flags, together with
 * the Composer given to invoke.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.DynamicLayout;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DynamicLayoutStackComposable implements Function2 {
    /**
     * Change bits from the first call. Only this value, with 1 ORed in, reaches the callee; the
     * int given to invoke does not.
     */
    public final int changedFlags;
    public final float horizontalPadding;
    /**
     * Mask of the parameters that used their defaults, forwarded as it is.
     */
    public final int defaultFlags;
    public final boolean expanded;

    public final float verticalPadding;
    public final Modifier modifier;
    public final DynamicLayout layout;


    public final boolean scrollable;


    public DynamicLayoutStackComposable(DynamicLayout layout, Modifier modifier, float horizontalPadding, float verticalPadding, boolean expanded, boolean scrollable, int changedFlags, int defaultFlags) {
        this.layout = layout;
        this.modifier = modifier;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.expanded = expanded;
        this.scrollable = scrollable;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Number) p2).intValue();
        ProvidableCompositionLocal<List<Integer>> providableCompositionLocal = DynamicLayoutSizingKt.getLocalDynamicLayoutNodePath();
        // For example, a changedFlags of 0 becomes 1 before updateChangedFlags. defaultFlags is
        // not changed.
        DynamicLayoutSizingKt.DynamicLayoutStack(this.layout, this.modifier, this.horizontalPadding, this.verticalPadding, this.expanded, this.scrollable, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
