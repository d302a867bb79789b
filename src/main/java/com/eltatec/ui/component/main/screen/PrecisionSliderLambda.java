/*
 * Holds the arguments of one ComposerPrecisionSlider_cd68TDI call and replays it with a given
 * Composer. The stored changed mask is passed with its lowest bit set, and the defaults mask is
 * passed as is.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PrecisionSliderLambda implements Function2 {
    public final float value;
    public final int steps;
    public final String startLabel;
    public final String endLabel;
    public final boolean enabled;
    /**
     * A Compose color packed into a long, passed through without conversion.
     */
    public final long color;
    /**
     * Forwarded to the slider unchanged; this class never calls it.
     */
    public final Function1 onValueChange;
    public final int changed;
    public final int defaults;

    public PrecisionSliderLambda(float value, int steps, String startLabel, String endLabel, boolean enabled, long color, Function1 onValueChange, int changed, int defaults) {
        this.value = value;
        this.steps = steps;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
        this.enabled = enabled;
        this.color = color;
        this.onValueChange = onValueChange;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ((Number) flags).intValue();
        ComposerPrecisionSliderKt.ComposerPrecisionSlider_cd68TDI(this.value, this.steps, this.startLabel, this.endLabel, this.enabled, this.color, this.onValueChange, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
