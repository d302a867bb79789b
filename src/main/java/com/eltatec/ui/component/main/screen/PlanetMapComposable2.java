/*
 * Replays SquareMapDynamicLayoutPreview with the captured square, width, height, refresh flag and
 * more-actions callback each time it is invoked with a Composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;

import com.dalbenex.eltatec.data.model.Square;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlanetMapComposable2 implements Function2 {
   public final int $$id;
   public final int $$changed;
   /**
    * Width and height are plain floats forwarded unchanged, and no unit conversion happens in this
    * class.
    */
   public final float $height;
   public final Function0 $onMoreActionsClick;
   public final boolean $refreshEnabled;
   public final Square $square;
   public final float $width;

   /**
    * The constructor maps enabled to $refreshEnabled, i to $$changed and the final int, i2, to
    * $$id.
    */
   public PlanetMapComposable2(Square square, float width, float height, boolean enabled, Function0 function0, int i, int i2) {
        this.$$id = i2;
        this.$square = square;
        this.$width = width;
        this.$height = height;
        this.$refreshEnabled = enabled;
        this.$onMoreActionsClick = function0;
        this.$$changed = i;
   }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$$id;
        // Unlike the other replay classes in this package, $$changed goes to the preview directly,
        // with no low bit added and no updateChangedFlags call.
        int i2 = this.$$changed;
        Square square = this.$square;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (i) {
            case 0:
                // Every id reruns the same preview with identical arguments.
                PlanetMapScreenKt.SquareMapDynamicLayoutPreview(square, this.$width, this.$height, this.$refreshEnabled, this.$onMoreActionsClick, composer, i2);
                return Unit.INSTANCE;
            default:
                PlanetMapScreenKt.SquareMapDynamicLayoutPreview(square, this.$width, this.$height, this.$refreshEnabled, this.$onMoreActionsClick, composer, i2);
                return Unit.INSTANCE;
        }
    }
}
