/*
 * Holds the arguments of one SignInViewAnnotations call and replays that call with the Composer it
 * is given. The arguments are an annotations map, two flags, a post layout, a selection callback
 * and both view models.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SignInAnnotationsLambda implements Function2 {
    public final Map annotations;
    public final boolean enabled;
    public final boolean compact;
    public final PlanetPostLayout postLayout;
    public final Function1 onSelect;
    public final PlanetViewModel planetViewModel;
    public final MainViewModel mainViewModel;
    public final int changed;
    public final int defaults;

    public SignInAnnotationsLambda(Map annotations, boolean enabled, boolean compact, PlanetPostLayout postLayout, Function1 onSelect, PlanetViewModel planetViewModel, MainViewModel mainViewModel, int changed, int defaults) {
        this.annotations = annotations;
        this.enabled = enabled;
        this.compact = compact;
        this.postLayout = postLayout;
        this.onSelect = onSelect;
        this.planetViewModel = planetViewModel;
        this.mainViewModel = mainViewModel;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ((Number) flags).intValue();
        Map map = this.annotations;
        // The changed mask gets its lowest bit set before updateChangedFlags. defaults goes
        // through as stored, so parameters defaulted in the first call stay defaulted on replay.
        PlanetMapScreenKt.SignInViewAnnotations(map, this.enabled, this.compact, this.postLayout, this.onSelect, this.planetViewModel, this.mainViewModel, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
