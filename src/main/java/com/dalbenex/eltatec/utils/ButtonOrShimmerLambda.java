/*
 * Serves two composables through one Function2, picked by which constructor ran. Kind 0 keeps an
 * index, a content Function2 and a flag word, and calls RippleButtonAppearance. Kind 1 keeps a
 * Modifier and two flag words, and calls ShimmerEffect. The three shared fields change meaning
 * with kind, so they must be read together with it.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ButtonOrShimmerLambda implements Function2 {
    /**
     * A Function2 when kind is 0 and a Modifier when kind is 1; invoke casts by kind, so the
     * constructor used fixes the type.
     */
    public final Object content;
    public final int flags;
    /**
     * The button index for kind 0, but the shimmer call's first flag word for kind 1.
     */
    public final int index;
    public final int kind;

    public ButtonOrShimmerLambda(int index, int changed1, Function2 function) {
        this.kind = 0;
        this.index = index;
        this.content = function;
        this.flags = changed1;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        int changed1 = this.flags;
        int index = this.index;
        Object content = this.content;
        switch (kind) {
            case 0:
                Function2 function = (Function2) content;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                // Flags go through as stored here, with no updateChangedFlags step, unlike the
                // shimmer branch below.
                ButtonUtilsKt.RippleButtonAppearance(index, function, composer, changed1);
                return Unit.INSTANCE;
            default:
                Modifier modifier = (Modifier) content;
                Composer composer2 = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                float lineHeight = DynamicLayoutUtilsKt.getVerticalSpaceLinesOfTextHeight();
                // index holds the first flag word in this branch; bit 0 is set and adjusted, while
                // flags is passed as the second word unchanged.
                DynamicLayoutUtilsKt.ShimmerEffect(modifier, composer2, RecomposeScopeImplKt.updateChangedFlags(index | 1), changed1);
                return Unit.INSTANCE;
        }
    }

    public ButtonOrShimmerLambda(Modifier modifier, int changed, int flags) {
        this.kind = 1;
        this.content = modifier;
        this.index = changed;
        this.flags = flags;
    }
}
