/*
 * Holds every argument of one CheckinActionPill call and replays that call when invoked with a
 * Composer, the two-argument shape Compose uses to re-run a composable.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.theme.FcTextStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CheckinPillLambda implements Function2 {
    public final String text;
    public final int changed;
    public final boolean selected;
    public final boolean enabled;
    public final boolean loading;
    public final FcTextStyle textStyle;
    public final Function0 onClick;

    public CheckinPillLambda(String text, boolean selected, FcTextStyle textStyle, boolean enabled, boolean loading, Function0 onClick, int changed, int defaults) {
        this.text = text;
        this.selected = selected;
        this.textStyle = textStyle;
        this.enabled = enabled;
        this.loading = loading;
        this.onClick = onClick;
        this.changed = changed;
        this.defaults = defaults;
    }

    public final int defaults;

    @Override
    public final Object invoke(Object composer, Object flags) {
        ((Number) flags).intValue();
        String str = this.text;
        // OR-ing 1 into the stored changed mask sets its lowest bit before updateChangedFlags
        // adjusts it. defaults is passed through unchanged, so parameters that were defaulted in
        // the first call stay defaulted.
        PlanetMapScreenKt.CheckinActionPill(str, this.selected, this.textStyle, this.enabled, this.loading, this.onClick, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
