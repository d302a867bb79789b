/*
 * Re-invokes the composable ComposerActionRow with the six values captured at construction, in the
 * (Composer, Int) function shape that Compose uses to restart a scope. The constructor only stores
 * values. All work happens in invoke, which casts its first argument to Composer and ignores the
 * second.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposerActionRowLambda implements Function2 {
    public final int maxChars;
    public final boolean enabled;
    public final Modifier modifier;
    public final boolean showCancelIcon;
    public final Function3 leadingContent;
    public final Function3 primaryLabel;
    public final int changed;
    public final int defaults;

    public ComposerActionRowLambda(int maxChars, boolean enabled, Modifier modifier, boolean showCancelIcon,
            Function3 leadingContent, Function3 primaryLabel, int changed, int defaults) {
        this.maxChars = maxChars;
        this.enabled = enabled;
        this.modifier = modifier;
        this.showCancelIcon = showCancelIcon;
        this.leadingContent = leadingContent;
        this.primaryLabel = primaryLabel;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // changed | 1 sets bit 0 before updateChangedFlags, so a captured 4 reaches the flag
        // update as 5. defaults is passed on untouched as the last argument.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        ComposerActionRowKt.ComposerActionRow(maxChars, enabled, modifier, showCancelIcon, leadingContent,
                primaryLabel, composer, updateChangedFlags, defaults);
        return Unit.INSTANCE;
    }
}
