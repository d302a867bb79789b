/*
 * Reruns one of three PlanetMapScreenKt composables with a captured PlanetViewModel, chosen by id.
 * Id 0 calls EventItemsViewAnnotations, 1 calls MapCircleView, and any other id calls
 * EventScopeView. Each call gets the Composer passed to invoke.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetMapComposable implements Function2 {
    public final int id;
    public final PlanetViewModel viewModel;
    public final int changed;
    public final int defaults;

    /**
     * Arguments arrive as (viewModel, changed, defaults, id), so id is the last constructor
     * argument although it is the first field.
     */
    public PlanetMapComposable(PlanetViewModel planetViewModel, int i, int i2, int i3) {
        this.id = i3;
        this.viewModel = planetViewModel;
        this.changed = i;
        this.defaults = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        int i = this.id;
        int i2 = this.defaults;
        int i3 = this.changed;
        PlanetViewModel planetViewModel = this.viewModel;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (i) {
            case 0:
                // changed gets its lowest bit set and passes through updateChangedFlags, while
                // defaults is forwarded as stored.
                PlanetMapScreenKt.EventItemsViewAnnotations(planetViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(i3 | 1), i2);
                return unit;
            case 1:
                PlanetMapScreenKt.MapCircleView(planetViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(i3 | 1), i2);
                return unit;
            default:
                PlanetMapScreenKt.EventScopeView(planetViewModel, composer, RecomposeScopeImplKt.updateChangedFlags(i3 | 1), i2);
                return unit;
        }
    }
}
