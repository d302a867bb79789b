/*
 * Replays one ComposerSliderKnob_FNF3uiM call with the captured selected flag, modifier, colour
 * and masks whenever it is invoked with a Composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposerSliderKnobComposable implements Function2 {
   public final int $$changed;
   public final int $$default;
   /**
    * The colour is kept as the packed long form of a Compose Color and is forwarded unchanged.
    */
   public final long $color;
   public final Modifier $modifier;
   public final boolean $selected;

   public ComposerSliderKnobComposable(boolean z, Modifier modifier, long j, int i, int i2) {
        this.$selected = z;
        this.$modifier = modifier;
        this.$color = j;
        this.$$changed = i;
        this.$$default = i2;
   }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // $$changed gets its low bit forced on and goes through updateChangedFlags, while
        // $$default is forwarded as is, so the defaulted parameters from the first call stay
        // defaulted on every replay.
        ComposerPrecisionSliderKt.ComposerSliderKnob_FNF3uiM(this.$selected, this.$modifier, this.$color, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
        return Unit.INSTANCE;
    }
}
