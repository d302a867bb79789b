/*
 * Holds the arguments of one of two composable calls and replays that call when Compose invokes it
 * with a Composer. The constructor used sets kind. The first stores the animated-visibility
 * arguments for BlurReplaceAnimatedVisibility, and the second stores the arguments for
 * PlanetUserPuck. The four Object fields are shared slots whose types depend on kind, and invoke
 * casts them back in the order the matching constructor filled them.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.EnterTransition;
import androidx.compose.animation.ExitTransition;
import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.websocket.PlanetAvatarPulse;
import com.eltatec.ui.component.main.screen.PlanetUserPuckKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class VisibilityContentLambda implements Function2 {
    /**
     * Only the constructors set this: 0 routes invoke to BlurReplaceAnimatedVisibility, and 1 or
     * any other value routes it to PlanetUserPuck.
     */
    public final int kind;
    public final String label;
    /**
     * Slot types by kind: primary holds EnterTransition or Float, secondary ExitTransition or
     * Function0, tertiary FiniteAnimationSpec or String, and quaternary Function3 or
     * PlanetAvatarPulse. A mismatched type fails with ClassCastException in invoke.
     */
    public final Object primary;
    public final float weight;
    public final boolean visible;
    public final Object secondary;
    public final Modifier modifier;
    public final Object tertiary;
    public final Object quaternary;
    public final int flags;
    public final int extraFlags;

    /**
     * Builds a kind 0 instance. weight, label, visible, modifier and extraFlags reach
     * BlurReplaceAnimatedVisibility unchanged, while flags is adjusted in invoke.
     */
    public VisibilityContentLambda(final boolean visible, final Modifier modifier, final EnterTransition enter, final ExitTransition exit, final FiniteAnimationSpec animationSpec, final float weight, final String label, final Function3 content, final int flags, final int extraFlags) {
        this.kind = 0;
        this.visible = visible;
        this.modifier = modifier;
        this.primary = enter;
        this.secondary = exit;
        this.tertiary = animationSpec;
        this.weight = weight;
        this.label = label;
        this.quaternary = content;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    /**
     * Builds a kind 1 instance. The value is kept as a boxed Float and handed to PlanetUserPuck as
     * is, and tag and pulse go into the tertiary and quaternary slots.
     */
    public VisibilityContentLambda(String label, Float value, float weight, boolean visible, Function0 action, Modifier modifier, String tag, PlanetAvatarPulse pulse, int flags, int extraFlags) {
        this.kind = 1;
        this.label = label;
        this.primary = value;
        this.weight = weight;
        this.visible = visible;
        this.secondary = action;
        this.modifier = modifier;
        this.tertiary = tag;
        this.quaternary = pulse;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (kind) {
            case 0 -> {
                EnterTransition enter = (EnterTransition) primary;
                ExitTransition exit = (ExitTransition) secondary;
                FiniteAnimationSpec animationSpec = (FiniteAnimationSpec) tertiary;
                Function3 content = (Function3) quaternary;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                ProvidableCompositionLocal<Boolean> keptPageActiveLocal = BlurReplaceAnimatedContentKt.getLocalKeptPageActive();
                // Sets the lowest changed bit before updateChangedFlags, e.g. flags 0 becomes 1.
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                // Arguments follow the first constructor's parameter order, then the Composer and
                // both flag words.
                BlurReplaceAnimatedContentKt.BlurReplaceAnimatedVisibility(visible, modifier, enter, exit, animationSpec, weight, label, content, composer, changedFlags, extraFlags);
                return Unit.INSTANCE;
            }
            default -> {
                Float value = (Float) primary;
                Function0 action = (Function0) secondary;
                String tag = (String) tertiary;
                PlanetAvatarPulse pulse = (PlanetAvatarPulse) quaternary;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                // Unlike flags, extraFlags is passed on without adjustment.
                PlanetUserPuckKt.PlanetUserPuck(label, value, weight, visible, action, modifier, tag, pulse, composer, changedFlags, extraFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
