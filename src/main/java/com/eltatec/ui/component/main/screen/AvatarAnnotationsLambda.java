/*
 * Holds the arguments of one of two composable calls and replays that call when Compose invokes it
 * with a Composer, so a restartable group can redraw on its own. Mode 0 draws
 * ActivityAvatarAnnotations, and every other mode draws ExperiencePurchasesScreen, both with the
 * same view model and action callback.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AvatarAnnotationsLambda implements Function2 {
    public final int mode;
    public final PlanetViewModel viewModel;
    public final Function1 onAction;
    public final int changedBits;

    public AvatarAnnotationsLambda(PlanetViewModel viewModel, Function1 onAction, int changedBits, int mode) {
        this.mode = mode;
        this.viewModel = viewModel;
        this.onAction = onAction;
        this.changedBits = changedBits;
    }

    /**
     * The second argument is unboxed but never used; the callee gets the stored changedBits with
     * the force bit set instead.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        switch (this.mode) {
            case 0:
                ActivityMapOverlayKt.ActivityAvatarAnnotations(this.viewModel, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            default:
                ExperienceShopKt.ExperiencePurchasesScreen(this.viewModel, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
        }
    }
}
