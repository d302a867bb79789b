/*
 * Replays a PlanetContentFilterButton call with the view model, icon set and mask it was built
 * with, and takes only the Composer from invoke.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for PlanetContentFilterButton. The captured changedFlags are used, and the
 * Integer argument only has to be non-null.
 */
public final class TabRowContent implements Function2 {
    public final PlanetViewModel viewModel;
    public final PlanetContentFilterIcons icons;
    public final int changedFlags;

    public TabRowContent(PlanetViewModel viewModel, PlanetContentFilterIcons icons, int changedFlags) {
        this.viewModel = viewModel;
        this.icons = icons;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        Composer composer = (Composer) o;
        ((Integer) o1).getClass();
        // Bit 0 is ORed in before updateChangedFlags, so a stored mask of 6 is passed as 7, while
        // an odd mask is left as it is by the OR.
        TabRowKt.PlanetContentFilterButton(viewModel, icons, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
