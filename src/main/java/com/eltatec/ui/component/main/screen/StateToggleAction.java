/*
 * One class with two separate roles, each fed by its own constructor. The first constructor sets
 * only state and kind, leaving weight and both flag fields at zero and viewModel null, so only
 * invoke() can use it. The second constructor leaves state null, so only the two-argument invoke
 * can use it.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Zero-argument callback that writes a fixed value into state, chosen by kind.
 * Built with weight and viewModel it is instead the restart lambda for a screen body: kind picks
 * the body, and weight and viewModel are passed through unchanged.
 */
public final class StateToggleAction implements Function0, Function2 {
    public final int kind;
    public final androidx.compose.runtime.MutableState state;
    public final float weight;
    public final MainViewModel viewModel;
    public final int changedFlags;
    public final int extraFlags;

    /**
     * For the Function0 role: every field other than state and kind stays at zero or null.
     */
    public StateToggleAction(androidx.compose.runtime.MutableState mutableState, int i) {
        this.kind = i;
        this.state = mutableState;
        this.weight = 0f;
        this.viewModel = null;
        this.changedFlags = 0;
        this.extraFlags = 0;
    }

    /**
     * For the Function2 role: kind is the last argument and state stays null.
     */
    public StateToggleAction(float f, MainViewModel mainViewModel, int i, int i2, int i3) {
        this.kind = i3;
        this.weight = f;
        this.viewModel = mainViewModel;
        this.changedFlags = i;
        this.extraFlags = i2;
        this.state = null;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Kinds 0, 1 and 3 write false, and kind 2 writes true.
            case 0:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 1:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            case 2:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 3:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            // Any other kind clears the state to null, so anything reading this state must allow
            // null.
            default:
                this.state.setValue(null);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object content, Object extraFlags) {
        Composer composer = (Composer) content;
        // The incoming int is read and then discarded; the extraFlags captured by the constructor
        // is what reaches each body.
        int intValue = ((Integer) extraFlags).intValue();
        switch (kind) {
            case 0:
                // changedFlags gets its lowest bit set before updateChangedFlags, so for example 2
                // becomes 3.
                CirclesScreenKt.CirclesBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            case 1:
                PlanetScreenKt.PlanetBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            case 2:
                SettingScreenKt.SettingBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
            // Any kind other than 0 to 2 draws the square body.
            default:
                SquareScreenKt.SquareBody__orJrPs(this.weight, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
        }
    }
}
