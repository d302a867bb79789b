/*
 * Reruns one of two composables, chosen by id, with a captured expanded flag, a one-argument
 * callback and a changed mask. Id 0 calls DraftPostsIndexMenu and any other id calls
 * EventDetailView.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class IndexMenuComposable implements Function2 {
    public final int id;
    public final Function1 callback;
    public final int changed;
    public final boolean expanded;

    /**
     * Arguments arrive as (expanded, callback, changed, id), with id last although it is the first
     * field.
     */
    public IndexMenuComposable(boolean z, Function1 function1, int i, int i2) {
        this.id = i2;
        this.expanded = z;
        this.callback = function1;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.id;
        int i2 = this.changed;
        Function1 function1 = this.callback;
        boolean z = this.expanded;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                // Both branches pass the same arguments, and the mask gets its lowest bit set
                // before updateChangedFlags.
                DraftPostsIndexMenuKt.DraftPostsIndexMenu(z, function1, composer, RecomposeScopeImplKt.updateChangedFlags(i2 | 1));
                return unit;
            default:
                PlanetMapScreenKt.EventDetailView(z, function1, composer, RecomposeScopeImplKt.updateChangedFlags(i2 | 1));
                return unit;
        }
    }
}
