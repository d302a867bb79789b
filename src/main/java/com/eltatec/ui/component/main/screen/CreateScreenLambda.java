/*
 * Re-invokes the CreateScreen composable with ten values captured at construction, as a (Composer,
 * Int) function of the kind Compose uses to restart a scope. invoke casts its first argument to
 * Composer and ignores the second. It passes the captured layout, paddings, layout list, mode,
 * both callbacks, retry flag, page and state holder in constructor order.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.saveable.SaveableStateHolder;

import com.dalbenex.eltatec.data.model.DynamicLayout;
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CreateScreenLambda implements Function2 {
    public final DynamicLayout layout;
    public final float topPadding;
    public final float bottomPadding;
    public final List layouts;
    public final String mode;
    public final Function1 onValueChange;
    public final Function1 onSelectionChange;
    public final boolean canRetry;
    public final ActivityPanelPage page;
    /**
     * The instance captured here is the one handed to the screen on every invoke; no new holder is
     * made per run.
     */
    public final SaveableStateHolder stateHolder;
    public final int changed;
    public final int defaults;

    public CreateScreenLambda(DynamicLayout layout, float topPadding, float bottomPadding, List layouts, String mode,
            Function1 onValueChange, Function1 onSelectionChange, boolean canRetry, ActivityPanelPage page,
            SaveableStateHolder stateHolder, int changed, int defaults) {
        this.layout = layout;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.layouts = layouts;
        this.mode = mode;
        this.onValueChange = onValueChange;
        this.onSelectionChange = onSelectionChange;
        this.canRetry = canRetry;
        this.page = page;
        this.stateHolder = stateHolder;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // Bit 0 of changed is set first, so 2 becomes 3, and updateChangedFlags then adjusts the
        // result. defaults goes through unchanged.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        CreateScreenKt.CreateScreen_sNN4q2k(layout, topPadding, bottomPadding, layouts, mode, onValueChange,
                onSelectionChange, canRetry, page, stateHolder, composer, updateChangedFlags, defaults);
        return Unit.INSTANCE;
    }
}
