/*
 * Re-invokes PlanetMapView with the captured visible and enabled flags, in the (Composer, Int)
 * shape Compose uses to restart a scope.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetMapLambda implements Function2 {
    public final boolean visible;
    public final boolean enabled;
    public final int changed;
    public final int defaults;

    /**
     * The flags come first in this constructor, but invoke passes visible and enabled first and
     * defaults last, so callers must follow this constructor order.
     */
    public PlanetMapLambda(int changed, int defaults, boolean visible, boolean enabled) {
        this.visible = visible;
        this.enabled = enabled;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        PlanetMapScreenKt.PlanetMapView(this.visible, enabled, composer, updateChangedFlags, defaults);
        return Unit.INSTANCE;
    }
}
