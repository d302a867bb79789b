/*
 * Wraps one PlanetLabelAnnotations call so it can run again with a new composer. invoke ignores
 * the value of the incoming flags and forwards the two panel flags and the planet view model as
 * stored. It sends changed through updateChangedFlags with its lowest bit set, and keeps defaults
 * as it was.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetLabelAnnotationsContent implements Function2 {
    public final boolean landingPanelOpen;
    public final boolean showCustomSelector;
    public final PlanetViewModel planetViewModel;
    public final int changed;
    public final int defaults;

    public PlanetLabelAnnotationsContent(boolean landingPanelOpen, boolean showCustomSelector, PlanetViewModel planetViewModel, int changed, int defaults) {
        this.landingPanelOpen = landingPanelOpen;
        this.showCustomSelector = showCustomSelector;
        this.planetViewModel = planetViewModel;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        Composer composer2 = (Composer) composer;
        ((Integer) changedFlagsInt).intValue();
        boolean landingPanelOpen = this.landingPanelOpen;
        boolean showCustomSelector = this.showCustomSelector;
        PlanetViewModel planetViewModel = this.planetViewModel;
        // Because the lowest bit is forced on, a stored changed of 4 goes in as 5, and one of 5
        // stays 5.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        PlanetLabelAnnotationsKt.PlanetLabelAnnotations(landingPanelOpen, showCustomSelector, planetViewModel, composer2, updatedFlags, this.defaults);
        return Unit.INSTANCE;
    }
}
