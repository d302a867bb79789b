package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for a screen body. kind picks the body, and weight and viewModel are passed
 * through unchanged.
 */
public final class StateToggleAction implements Function2 {
    public final int kind;
    public final float weight;
    public final MainViewModel viewModel;
    public final int changedFlags;
    public final int extraFlags;

    public StateToggleAction(float f, MainViewModel mainViewModel, int i, int i2, int i3) {
        this.kind = i3;
        this.weight = f;
        this.viewModel = mainViewModel;
        this.changedFlags = i;
        this.extraFlags = i2;
    }

    @Override
    public final Object invoke(Object content, Object extraFlags) {
        Composer composer = (Composer) content;
        int intValue = ((Integer) extraFlags).intValue();
        switch (kind) {
            case 0:
                // The saved changed flags are re-sent with bit 1 set, through updateChangedFlags.
                // The second flag word is passed as stored.
                CirclesScreenKt.CirclesBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            case 1:
                PlanetScreenKt.PlanetBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            case 2:
                SettingScreenKt.SettingBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            default:
                SquareScreenKt.SquareBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
        }
    }
}
