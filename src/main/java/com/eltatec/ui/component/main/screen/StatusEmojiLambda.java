/*
 * Replays one of four small composables that take a text and a modifier. The four-argument
 * constructor fixes mode 3 for MapMarkCustomPoint, which takes the modifier first. The
 * five-argument constructor picks mode 0 for ActivityStatusEmoji, 1 for SummaryStamp, 2 for
 * ExperienceLoadingState, and any other value again for MapMarkCustomPoint.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StatusEmojiLambda implements Function2 {
    public final int mode;
    public final Modifier modifier;
    public final String text;
    public final int changedBits;
    public final int extraFlags;

    public StatusEmojiLambda(Modifier modifier, String text, int changedBits, int extraFlags) {
        this.mode = 3;
        this.modifier = modifier;
        this.text = text;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        Integer changed = (Integer) p2;
        // A null or non-Integer second argument fails in every branch, either at the cast above or
        // at unboxing or getClass.
        switch (mode) {
            case 0: {
                changed.intValue();
                Modifier modifier = this.modifier;
                int dirty = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
                ActivityMapOverlayKt.ActivityStatusEmoji(this.text, modifier, composer, dirty, this.extraFlags);
                return Unit.INSTANCE;
            }
            // Unlike modes 0 and 3, this mode and the next pass changedBits as stored, without the
            // force bit, and only null-check the changed argument through getClass.
            case 1: {
                changed.getClass();
                ExperiencePagesKt.SummaryStamp(this.text, this.modifier, composer, this.changedBits, this.extraFlags);
                return Unit.INSTANCE;
            }
            case 2: {
                changed.getClass();
                ExperienceShopKt.ExperienceLoadingState(this.text, this.modifier, composer, this.changedBits, this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                changed.intValue();
                PlanetMapScreenKt.MapMarkCustomPoint(this.modifier, this.text, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }

    public StatusEmojiLambda(String text, Modifier modifier, int changedBits, int extraFlags, int mode) {
        this.mode = mode;
        this.text = text;
        this.modifier = modifier;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }
}
