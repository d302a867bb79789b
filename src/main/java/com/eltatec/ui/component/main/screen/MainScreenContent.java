/*
 * Holds the arguments of one of three screen bodies, in the shape Compose uses to restart a group.
 * invoke takes the composer and a flags value and calls the body picked by kind with the stored
 * width. Any kind above 1 falls to the studio body.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainScreenContent implements Function2 {
    // Selects which screen body is recomposed: 0 home, 1 main menu toggle, otherwise studio.
    public final int kind;
    public final float maxScreenContentWidth;
    public final int changed;

    public MainScreenContent(float maxScreenContentWidth, int changed, int kind) {
        this.kind = kind;
        this.maxScreenContentWidth = maxScreenContentWidth;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        float maxScreenContentWidth = this.maxScreenContentWidth;
        int changed = this.changed;
        Composer composer2 = (Composer) composer;
        ((Integer) changedFlagsInt).intValue();
        switch (this.kind) {
            case 0:
                // Setting the lowest bit happens before updateChangedFlags rewrites the flags for
                // the rerun; for example, a stored 6 is passed on as updateChangedFlags(7).
                HomeScreenKt.HomeBody_8Feqmps(maxScreenContentWidth, composer2, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            case 1:
                MainMenuKt.MainMenuToggle_8Feqmps(maxScreenContentWidth, composer2, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
            default:
                StudioScreenKt.StudioBody_8Feqmps(maxScreenContentWidth, composer2, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                return Unit.INSTANCE;
        }
    }
}
