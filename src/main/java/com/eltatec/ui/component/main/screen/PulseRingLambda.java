/*
 * Replays one of two composables with captured arguments. The first constructor serves modes 0 and
 * 1, which both draw PlanetAvatarPulseRing with a pulse and a progress. The second constructor
 * fixes mode 2 and draws SquareFeedBody with a maximum padding and the main view model. amount and
 * target carry the float and the object for whichever shape built the instance.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.PlanetAvatarPulse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PulseRingLambda implements Function2 {
    public final int mode;
    public final float amount;
    public final Object target;
    public final int changedBits;

    /**
     * Callers pass 0 or 1 here; other values reach the default branch, which casts the pulse to
     * MainViewModel.
     */
    public PulseRingLambda(PlanetAvatarPulse pulse, float progress, int changedBits, int mode) {
        this.mode = mode;
        this.target = pulse;
        this.amount = progress;
        this.changedBits = changedBits;
    }

    public PulseRingLambda(float paddingMax, MainViewModel viewModel, int changedBits) {
        this.mode = 2;
        this.amount = paddingMax;
        this.target = viewModel;
        this.changedBits = changedBits;
    }

    /**
     * The changed argument is unboxed and then ignored.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        switch (mode) {
            case 0: {
                PlanetAvatarPulseKt.PlanetAvatarPulseRing_ziNgDLE((PlanetAvatarPulse) this.target, this.amount, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                PlanetAvatarPulseKt.PlanetAvatarPulseRing_ziNgDLE((PlanetAvatarPulse) this.target, this.amount, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            }
            default: {
                // Passes changedBits with the force bit set, as in the ring modes.
                SquareScreenKt.SquareFeedBody(this.amount, (MainViewModel) this.target, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
