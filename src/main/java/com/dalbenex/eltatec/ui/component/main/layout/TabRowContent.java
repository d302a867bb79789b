package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.Composer;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for showPlanetContentFilterButton. The captured changedFlags are passed on, and
 * the Integer argument only has to be non-null.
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
        return TabRowKt.showPlanetContentFilterButton(viewModel, icons, composer, this.changedFlags);
    }
}
