/*
 * Repeats a call to one of four composables that take only a Modifier plus the Composer and flag
 * arguments: GrainOverlay, LoginGradientBackground, DottedLine or SummaryMetallicSheen. The index
 * passed to the constructor picks the target in invoke. invoke checks 0, 1 and 2 in turn and sends
 * every other value, negatives included, to SummaryMetallicSheen. Each branch forwards the same
 * captured modifier and defaultBits, and sets bit 0 of changedBits before updateChangedFlags.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.login.LoginGradientBackgroundKt;
import com.eltatec.ui.component.main.screen.ChannelSquareScreenKt;
import com.eltatec.ui.component.main.screen.ExperiencePagesKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Calls one of several modifier-only composables again; {@code index} selects which.
 */
public final class BackgroundDecorationDispatcher implements Function2 {
    /**
     * 0 selects GrainOverlay, 1 LoginGradientBackground, 2 DottedLine, and anything else
     * SummaryMetallicSheen; the constructor does no range check.
     */
    public final int index;
    public final Modifier modifier;
    public final int changedBits;
    public final int defaultBits;

    public BackgroundDecorationDispatcher(
            final int changedBits,
            final int defaultBits,
            final int index,
            final Modifier modifier
    ) {
        this.index = index;
        this.modifier = modifier;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        if (this.index == 0) {
            Modifier modifier = this.modifier;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            GrainKt.GrainOverlay(modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        if (this.index == 1) {
            Modifier modifier = this.modifier;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            LoginGradientBackgroundKt.LoginGradientBackground(modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        if (this.index == 2) {
            Modifier modifier = this.modifier;
            Composer composer = (Composer) p1;
            ((Integer) p2).intValue();
            ChannelSquareScreenKt.DottedLine(modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
            return Unit.INSTANCE;
        }
        // Fallback branch, reached for index 3 and also for any value outside 0 to 2, such as -1.
        Modifier modifier = this.modifier;
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        ExperiencePagesKt.SummaryMetallicSheen(modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), defaultBits);
        return kotlin.Unit.INSTANCE;
    }
}
