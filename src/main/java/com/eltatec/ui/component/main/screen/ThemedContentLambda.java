/*
 * Re-invokes one of two composables that wrap a content lambda, in the (Composer, Int) shape
 * Compose uses to restart a scope. The constructor with the int before the content sets variant 0
 * and drives SquareInteractionEntrance. The one with the content second sets variant 1 and drives
 * the app theme function in ThemeKt.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ThemedContentLambda implements Function2 {
    // 0: square interaction entrance, 1: app theme wrapper.
    public final int variant;
    public final boolean enabled;
    public final int changed;
    public final Function2 content;
    public final int defaults;

    public ThemedContentLambda(boolean enabled, int changed, Function2 content, int defaults) {
        this.variant = 0;
        this.enabled = enabled;
        this.changed = changed;
        this.content = content;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int variant = this.variant;
        Composer composer = (Composer) composerArg;
        switch (variant) {
            case 0:
                {
                    // Both branches force bit 0 of the changed flags passed after the composer.
                    SquareInteractionLayoutKt.SquareInteractionEntrance(enabled, changed,
                            this.content, composer, RecomposeScopeImplKt.updateChangedFlags(defaults | 1));
                    return Unit.INSTANCE;
                }
            default:
                {
                    // For example, changed 2 becomes 3 before updateChangedFlags, and defaults
                    // passes through as captured.
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    ThemeKt.FriendscafeandroidTheme(enabled, this.content, composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * The content comes second here, which is what tells this constructor apart from the variant 0
     * one.
     */
    public ThemedContentLambda(boolean enabled, Function2 content, int changed, int defaults) {
        this.variant = 1;
        this.enabled = enabled;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }
}
