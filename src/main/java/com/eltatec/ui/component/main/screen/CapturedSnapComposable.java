/*
 * Holds the arguments of one composable call so it can be replayed as a two-argument function that
 * takes the Composer and an int. The $$id fixed at construction picks the target. An id of 0 draws
 * SquareMoreActionsPill and any other id draws CapturedSnap, with $content cast to Function0 or
 * Function2 to match. The incoming int is read and dropped, and the stored $$changed mask is
 * passed on instead.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.screen.tree.CapturedSnapKt;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CapturedSnapComposable implements Function2 {
   public final int $$changed;
   public final Function $content;
   public final boolean $hasAssigneeActions;
   public final boolean $isMine;
   public final Function0 $onSnap;
   public final int $$id;

   /**
    * The parameter order differs from the field order: z becomes $hasAssigneeActions, z2 becomes
    * $isMine, i becomes $$changed and the last int, i2, becomes $$id.
    */
   public CapturedSnapComposable(boolean z, boolean z2, Function0 function0, Function function, int i, int i2) {
        this.$$id = i2;
        this.$hasAssigneeActions = z;
        this.$isMine = z2;
        this.$onSnap = function0;
        this.$content = function;
        this.$$changed = i;
   }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$$id;
        Function obj3 = this.$content;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (i) {
            case 0:
                // Both paths set the low bit of the changed mask first.
                PlanetMapScreenKt.SquareMoreActionsPill(this.$hasAssigneeActions, this.$isMine, this.$onSnap, (Function0) obj3, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
            default:
                // For any nonzero id, $content must really be a Function2, or the cast throws
                // ClassCastException before CapturedSnap runs.
                CapturedSnapKt.CapturedSnap(this.$hasAssigneeActions, this.$isMine, this.$onSnap, (Function2) obj3, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
        }
    }
}
