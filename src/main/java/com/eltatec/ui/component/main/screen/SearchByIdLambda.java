/*
 * Re-invokes SearchByIDScreen with the captured enabled flag, in the (Composer, Int) shape Compose
 * uses to restart a scope. The second invoke argument is ignored.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SearchByIdLambda implements Function2 {
    public final boolean enabled;
    public final int changed;
    public final int defaults;

    public SearchByIdLambda(boolean enabled, int changed, int defaults) {
        this.enabled = enabled;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // Bit 0 of changed is set, so 0 becomes 1, before updateChangedFlags. defaults passes
        // unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        SearchByIdScreenKt.SearchByIDScreen(enabled, composer, updateChangedFlags, defaults);
        return Unit.INSTANCE;
    }
}
