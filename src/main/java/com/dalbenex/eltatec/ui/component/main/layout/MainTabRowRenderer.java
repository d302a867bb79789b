/*
 * Restart lambda that re-runs one of two composables with the same selected index and keeps the
 * index and masks given at construction. Compose calls invoke with a Composer and an Integer mask,
 * which is only checked, never read.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.eltatec.ui.component.main.screen.CreateScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainTabRowRenderer implements Function2 {
    /**
     * Kind 0 re-runs MainTabRow with bit 0 added to changedFlags. Any other value calls
     * updateActivityPanelCollapsedLabel with bit 0 added as well. Both receive selectedIndex
     * first.
     */
    public final int kind;
    public final int selectedIndex;
    public final int changedFlags;
    /**
     * Used only by kind 0, where it goes unchanged as the last argument of MainTabRow.
     */
    public final int extraFlags;

    public MainTabRowRenderer(int selectedIndex, int changedFlags, int extraFlags, int kind) {
        this.kind = kind;
        this.selectedIndex = selectedIndex;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object o1, Object o2) {
        int kind = this.kind;
        int extraFlags = this.extraFlags;
        int changedFlags = this.changedFlags;
        int selectedIndex = this.selectedIndex;
        Composer composer = (Composer) o1;
        // The cast runs before the switch, so a non-Integer second argument throws
        // ClassCastException for every kind.
        Integer flags = (Integer) o2;
        switch (kind) {
            case 0:
                {
                    flags.intValue();
                    TabRowKt.MainTabRow(selectedIndex, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1),
                            extraFlags);
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Throws NullPointerException on a null mask, just as intValue does for kind
                    // 0.
                    flags.getClass();
                    // Unlike the kind 0 call, this one takes no extraFlags.
                    CreateScreenKt.ActivityPanelCollapsedLabel(selectedIndex, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                    return Unit.INSTANCE;
                }
        }
    }
}
