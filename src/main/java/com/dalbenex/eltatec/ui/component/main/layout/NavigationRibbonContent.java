/*
 * Restart lambda for RibbonCenterSlot. It stores the box scope, offset, ribbon edges, leading and
 * trailing flags and content slot, and replays the call with them when Compose re-runs the scope.
 * The edges field is the same NavigationRibbonEdges type that EdgeSizeUpdater writes measured
 * widths into, so a re-run passes whatever leading and trailing values that object holds at that
 * time.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class NavigationRibbonContent implements Function2 {
    public final BoxScope scope;
    public final float offset;
    public final NavigationRibbonEdges edges;
    public final boolean isTrailing;
    public final boolean isLeading;
    public final Function3 content;
    /**
     * invoke ORs bit 0 into this mask, so a stored 2 reaches updateChangedFlags as 3.
     */
    public final int changedFlags;

    public NavigationRibbonContent(BoxScope scope, float offset, NavigationRibbonEdges edges, boolean isTrailing,
            boolean isLeading, Function3 content, int changedFlags) {
        this.scope = scope;
        this.offset = offset;
        this.edges = edges;
        this.isTrailing = isTrailing;
        this.isLeading = isLeading;
        this.content = content;
        this.changedFlags = changedFlags;
    }

    /**
     * A null Integer mask throws NullPointerException at getClass(). The captured changedFlags are
     * used instead.
     */
    @Override
    public final Object invoke(Object o, Object o1) {
        Composer composer = (Composer) o;
        ((Integer) o1).getClass();
        NavigationRibbonPresentationKt.RibbonCenterSlot(scope, offset, this.edges, isTrailing, isLeading,
                content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
        return Unit.INSTANCE;
    }
}
