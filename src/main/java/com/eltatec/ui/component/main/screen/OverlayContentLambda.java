/*
 * Re-invokes one of two composables from values captured at construction, in the (Composer, Int)
 * shape Compose uses to restart a scope. The constructor used fixes the variant. The one taking a
 * SquareInteractionFocus sets 0 and drives SquareInteractionOverlay, and the one taking a
 * DynamicLayoutNode.ColorsBackground sets 1 and drives ColorsBackgroundElement. source and
 * secondary are stored as Object and cast back in invoke, so each must keep the type its
 * constructor gave it.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.utils.DynamicLayoutNode;
import com.dalbenex.eltatec.utils.DynamicLayoutRenderKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OverlayContentLambda implements Function2 {
    // 0: interaction overlay, 1: colors background element.
    public final int variant;
    /**
     * Holds the focus for variant 0 or the background node for variant 1. A value of the other
     * type would throw ClassCastException in invoke.
     */
    public final Object source;
    public final float alpha;
    public final Object secondary;
    public final int changed;

    public OverlayContentLambda(SquareInteractionFocus source, float alpha, Function0 secondary, int changed) {
        this.variant = 0;
        this.source = source;
        this.alpha = alpha;
        this.secondary = secondary;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (variant) {
            case 0:
                {
                    SquareInteractionFocus focus = (SquareInteractionFocus) this.source;
                    // In this branch secondary is the dismiss callback and goes to the overlay as
                    // is, after alpha.
                    Function0 onDismiss = (Function0) this.secondary;
                    Composer composer = (Composer) composerArg;
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    SquareInteractionLayoutKt.SquareInteractionOverlay_rAjV9yQ(focus, alpha, onDismiss, composer,
                            updateChangedFlags);
                    return Unit.INSTANCE;
                }
            default:
                {
                    DynamicLayoutNode.ColorsBackground background = (DynamicLayoutNode.ColorsBackground) this.source;
                    Modifier modifier = (Modifier) this.secondary;
                    Composer composer = (Composer) composerArg;
                    // Bit 0 is forced so the restarted element reruns rather than skips.
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
                    DynamicLayoutRenderKt.ColorsBackgroundElement(background, modifier, alpha, composer,
                            updateChangedFlags);
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Its parameter order differs from the first constructor: the modifier comes before alpha
     * here, while the first takes alpha before the callback.
     */
    public OverlayContentLambda(DynamicLayoutNode.ColorsBackground source, Modifier secondary, float alpha,
            int changed) {
        this.variant = 1;
        this.source = source;
        this.secondary = secondary;
        this.alpha = alpha;
        this.changed = changed;
    }
}
