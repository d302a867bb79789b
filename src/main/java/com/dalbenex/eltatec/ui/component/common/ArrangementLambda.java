/*
 * Captures a modifier, a list, a float radius and two int masks, then replays one of three
 * composables, chosen by variant, when invoked with a Composer. Variant 0 calls
 * NaturalGroupAvatar_6a0pyJM. Variant 1 calls HorizontalCenterArrangement_6a0pyJM. 2 and any other
 * value call CircularArrangementInternal_6a0pyJM. The two constructors differ in parameter order
 * and in where the variant comes from.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.utils.ButtonUtilsKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ArrangementLambda implements Function2 {
    public final int variant;
    public final int $changed;
    public final int $changed1;
    public final List $content;
    public final Modifier $modifier;
    public final float $radius;

    /**
     * Takes the variant from its last parameter, so any value other than 0 or 1 routes to
     * CircularArrangementInternal_6a0pyJM.
     */
    public ArrangementLambda(Modifier modifier, List list, float f, int i, int i2, int i3) {
        this.variant = i3;
        this.$modifier = modifier;
        this.$content = list;
        this.$radius = f;
        this.$changed = i;
        this.$changed1 = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // This call alone takes the list first and the modifier second.
                NaturalGroupAvatarKt.NaturalGroupAvatar_6a0pyJM(this.$content, this.$modifier, this.$radius, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                // $changed gets bit 0 set before updateChangedFlags; $changed1 is passed as is.
                ButtonUtilsKt.HorizontalCenterArrangement_6a0pyJM(this.$modifier, this.$content, this.$radius, composer2, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                ButtonUtilsKt.CircularArrangementInternal_6a0pyJM(this.$modifier, this.$content, this.$radius, composer3, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
                return Unit.INSTANCE;
            default:
                Composer composer4 = (Composer) obj;
                ((Integer) obj2).intValue();
                ButtonUtilsKt.CircularArrangementInternal_6a0pyJM(this.$modifier, this.$content, this.$radius, composer4, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
                return Unit.INSTANCE;
        }
    }

    /**
     * List-first form that always selects variant 0.
     */
    public ArrangementLambda(List list, Modifier modifier, float f, int i, int i2) {
        this.variant = 0;
        this.$content = list;
        this.$modifier = modifier;
        this.$radius = f;
        this.$changed = i;
        this.$changed1 = i2;
    }
}
