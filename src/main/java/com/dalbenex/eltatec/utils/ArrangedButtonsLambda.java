/*
 * Holds every argument of one ArrangedButtons call: modifier, item list, arrangement, two spacings
 * and two flag words. invoke can then make the same call again, given only a Composer and an
 * Integer. The Integer passed to invoke is ignored. The stored first flag word is adjusted through
 * updateChangedFlags, and the second is passed unchanged.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ArrangedButtonsLambda implements Function2 {
    public final int kind;
    public final List items;
    public final ArrangementStyle arrangement;
    /**
     * Stored as received at construction; invoke derives fresh flags from this value on every call
     * instead of mutating it.
     */
    public final int changedFlags;
    public final int changedFlags2;
    public final float spacing;
    public final float verticalSpacing;
    public final Modifier modifier;

    public ArrangedButtonsLambda(Modifier modifier, List items, ArrangementStyle arrangement, float spacing, float verticalSpacing, int changedFlags, int changedFlags2, int kind) {
        this.kind = kind;
        this.modifier = modifier;
        this.items = items;
        this.arrangement = arrangement;
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Both branches make the identical ArrangedButtons call, so kind does not change what
        // invoke does.
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                // Bit 0 is set before updateChangedFlags, so the composable is told to run its
                // body instead of skipping on unchanged arguments; stored flags 0b110 become 0b111
                // before the adjustment.
                int changedInstance = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ButtonUtilsKt.ArrangedButtons_6PoWaU8(this.modifier, this.items, this.arrangement, this.spacing, this.verticalSpacing, composer, changedInstance, this.changedFlags2);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                int changedInstance2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ButtonUtilsKt.ArrangedButtons_6PoWaU8(this.modifier, this.items, this.arrangement, this.spacing, this.verticalSpacing, composer2, changedInstance2, this.changedFlags2);
                return Unit.INSTANCE;
        }
    }
}
