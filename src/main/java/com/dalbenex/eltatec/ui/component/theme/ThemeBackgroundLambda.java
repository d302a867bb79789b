/*
 * Restarts one of two parameterless composables with its stored flags, for use as a Compose
 * restart callback.
 */
package com.dalbenex.eltatec.ui.component.theme;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.utils.ExtensionUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * caseIndex 0 restarts PageThemeTransition, other values restart BackgroundPoint, both with bit 0
 * set. The second argument is never read.
 */
public final class ThemeBackgroundLambda implements Function2 {
    public final int caseIndex;
    public final int flags;

    /**
     * The first parameter becomes flags and the second picks the branch.
     */
    public ThemeBackgroundLambda(final int $entries, final int $caseIndex) {
        this.caseIndex = $caseIndex;
        this.flags = $entries;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        switch (this.caseIndex) {
            // The first invoke argument must be the Composer; any other type fails with
            // ClassCastException.
            case 0: { ThemeKt.PageThemeTransition((Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1));
                return Unit.INSTANCE;
            }
            default: {
                final Composer composer = (Composer)p0;
                ExtensionUtilsKt.BackgroundPoint(composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 0x1));
                return Unit.INSTANCE;
            }
        }
    }
}
