/*
 * Holds the arguments of a PlanetGameAnnotation call and replays them when invoked with a
 * composer, in the form Compose uses for a restartable group. Each field is read into a local
 * first. The call then gets the same transition item, view models, focus flag and timestamp.
 * changed goes through with its lowest bit set and passed through updateChangedFlags, and defaults
 * goes through unchanged.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetGameAnnotationContent implements Function2 {
    public final int kind;
    public final MapTransitionItem transitionItem;
    public final PlanetViewModel planetViewModel;
    public final boolean focused;
    public final long prevPaintTimestamp;
    public final MainViewModel gameViewModel;
    public final int changed;
    public final int defaults;

    /**
     * kind is stored, but it only picks between two branches that make the same call with the same
     * arguments, so any value gives the same result.
     */
    public PlanetGameAnnotationContent(MapTransitionItem mapTransitionItem, PlanetViewModel planetViewModel, boolean focused, long prevPaintTimestamp, MainViewModel mainViewModel, int changed, int defaults, int kind) {
        this.kind = kind;
        this.transitionItem = mapTransitionItem;
        this.planetViewModel = planetViewModel;
        this.focused = focused;
        this.prevPaintTimestamp = prevPaintTimestamp;
        this.gameViewModel = mainViewModel;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        boolean focused = this.focused;
        long prevPaintTimestamp = this.prevPaintTimestamp;
        MapTransitionItem transitionItem = this.transitionItem;
        PlanetViewModel planetViewModel = this.planetViewModel;
        MainViewModel gameViewModel = this.gameViewModel;
        switch (this.kind) {
            case 0: {
                Composer composer2 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                // For example, a stored changed of 0 becomes 1 before updateChangedFlags; defaults
                // is forwarded untouched.
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                PlanetGameDiscoveryUiKt.PlanetGameAnnotation(transitionItem, planetViewModel, focused, prevPaintTimestamp, gameViewModel, composer2, updatedFlags, this.defaults);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer3 = (Composer) composer;
                ((Integer) changedFlagsInt).intValue();
                int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                PlanetGameDiscoveryUiKt.PlanetGameAnnotation(transitionItem, planetViewModel, focused, prevPaintTimestamp, gameViewModel, composer3, updatedFlags, this.defaults);
                return Unit.INSTANCE;
            }
        }
    }
}
