/*
 * Re-invokes SquarePlainText with the captured text and single-line flag, in the (Composer, Int)
 * shape Compose uses to restart a scope. Both branches of invoke make the same call with the same
 * arguments, so variant does not change the output.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlainTextLambda implements Function2 {
    // Selects which call site this instance serves.
    public final int variant;
    public final String text;
    public final boolean singleLine;
    public final int changed;
    public final int defaults;

    /**
     * Takes changed and defaults first and variant third. invoke passes them in a different order:
     * text, singleLine, composer, flags, then defaults.
     */
    public PlainTextLambda(int changed, int defaults, int variant, String text, boolean singleLine) {
        this.variant = variant;
        this.text = text;
        this.singleLine = singleLine;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        switch (variant) {
            case 0:
                {
                    // For example, a changed of 0 becomes 1 before updateChangedFlags, and
                    // defaults stays as captured.
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    SquarePlainTextKt.SquarePlainText(text, singleLine, composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
            default:
                {
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    SquarePlainTextKt.SquarePlainText(text, singleLine, composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
        }
    }
}
