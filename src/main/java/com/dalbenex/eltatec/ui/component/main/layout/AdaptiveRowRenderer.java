/*
 * Captures every argument of one NavigationRibbonAdaptiveRow_gF0flNs call so that Compose can run
 * the row again as a restart lambda. Compose calls invoke with a Composer and an Integer mask. The
 * class ignores that mask and rebuilds the call from its final fields, so each re-run uses the
 * values fixed at construction.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class AdaptiveRowRenderer implements Function2 {
    public final String title;
    public final boolean enabled;
    public final boolean selected;
    public final long color;
    public final Function2 leadingIcon;
    public final Function2 trailingIcon;
    public final Function3 leadingSlot;
    public final Function3 centerSlot;
    public final Function3 trailingSlot;
    /**
     * Changed mask from the first call; invoke ORs in bit 0 and passes the result through
     * updateChangedFlags, so a stored 4 goes in as 5.
     */
    public final int changedFlags;
    /**
     * Passed unchanged as the last argument of the row call.
     */
    public final int defaultFlags;

    public AdaptiveRowRenderer(String title, boolean enabled, boolean selected, long color, Function2 leadingIcon,
            Function2 trailingIcon, Function3 leadingSlot, Function3 centerSlot, Function3 trailingSlot,
            int changedFlags, int defaultFlags) {
        this.title = title;
        this.enabled = enabled;
        this.selected = selected;
        this.color = color;
        this.leadingIcon = leadingIcon;
        this.trailingIcon = trailingIcon;
        this.leadingSlot = leadingSlot;
        this.centerSlot = centerSlot;
        this.trailingSlot = trailingSlot;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        Composer composer = (Composer) o;
        ((Integer) o1).intValue();
        // The unboxing just before throws ClassCastException if the second argument is not an
        // Integer, and NullPointerException if it is null; its value is never used.
        int flags = RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1);
        NavigationRibbonPresentationKt.NavigationRibbonAdaptiveRow_gF0flNs(this.title, enabled, selected, color,
                leadingIcon, trailingIcon, leadingSlot, centerSlot, trailingSlot, composer, flags, defaultFlags);
        return Unit.INSTANCE;
    }
}
