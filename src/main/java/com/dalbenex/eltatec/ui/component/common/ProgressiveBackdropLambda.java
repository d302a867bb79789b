/*
 * Holds the full argument set of one ProgressiveBackdrop_RgJUA9I call, state through edgeSize plus
 * two masks, and repeats the call with the Composer passed to invoke. The second invoke argument
 * is unboxed as an Integer and otherwise unused.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProgressiveBackdropLambda implements Function2 {
    public final BackdropDirection direction;
    public final boolean enabled;
    public final ProgressiveBackdropEffectState effectState;
    /**
     * Kept as a boxed Dp object rather than a primitive float, and handed to the call as that
     * object.
     */
    public final Dp edgeSize;
    public final int changedFlags;
    public final int defaultFlags;
    public final Modifier modifier;
    public final ProgressiveBackdropState state;
    public final float strength;
    public final boolean visible;

    /**
     * Parameter order equals the call's argument order, with enabled before visible; swapping
     * those two compiles without error since both are boolean.
     */
    public ProgressiveBackdropLambda(ProgressiveBackdropState progressiveBackdropState, Modifier modifier, BackdropDirection backdropDirection, float f, boolean z, boolean z2, ProgressiveBackdropEffectState progressiveBackdropEffectState, Dp dp, int i, int i2) {
        this.state = progressiveBackdropState;
        this.modifier = modifier;
        this.direction = backdropDirection;
        this.strength = f;
        this.enabled = z;
        this.visible = z2;
        this.effectState = progressiveBackdropEffectState;
        this.edgeSize = dp;
        // ORed with 1 before updateChangedFlags on each invoke; defaultFlags is not altered.
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        ProgressiveBackdropKt.ProgressiveBackdrop_RgJUA9I(this.state, this.modifier, this.direction, this.strength, this.enabled, this.visible, this.effectState, this.edgeSize, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
