/*
 * Replays a TrackBlurReplaceTransition call with a stored transition, label and visibility flag
 * whenever Compose invokes this object with a Composer and a changed-bits Integer. All values are
 * set once in the constructor and passed through unchanged, except the flags word.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.core.Transition;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AnimatedContentLambda implements Function2 {
    public final int action;
    public final Transition transition;
    public final String label;
    public final boolean visible;
    public final int flags;

    /**
     * The action value comes last in the parameter list but is stored first; it only selects the
     * switch branch in invoke.
     */
    public AnimatedContentLambda(final Transition transition, final String label, final boolean visible, final int flags, final int action) {
        this.action = action;
        this.transition = transition;
        this.label = label;
        this.visible = visible;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object value, Object index) {
        Composer composer = (Composer) value;
        ((Integer) index).intValue();
        switch (action) {
            case 0 -> {
                // Or-ing 1 into flags sets the lowest changed bit before updateChangedFlags
                // adjusts the mask for the restarted call, e.g. flags 6 becomes 7.
                BlurReplaceAnimatedContentKt.TrackBlurReplaceTransition(transition, label, visible, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
            default -> {
                BlurReplaceAnimatedContentKt.TrackBlurReplaceTransition(transition, label, visible, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
