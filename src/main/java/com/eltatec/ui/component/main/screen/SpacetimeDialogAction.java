/*
 * Zero-argument callback that closes the spacetime dialog by passing its stored coroutine scope,
 * states, spring spec and float state to dismissSpacetimeDialog. The completion callback is taken
 * from the State at invoke time rather than at construction, so a later change to that State is
 * what gets passed on.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.animation.core.SpringSpec;
import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Dismiss action for the spacetime dialog. Every variant makes the same dismiss call with the
 * captured scope, states, spring spec and float state; state holds the callback run once closed.
 */
public final class SpacetimeDialogAction implements Function0 {

    public final int variant;

    public final CoroutineScope scope;

    /**
     * Its value is cast to Function0 on each invoke, so a value of any other type throws
     * ClassCastException.
     */
    public final State state;

    /**
     * Order matters: firstState is the second argument to dismissSpacetimeDialog and secondState
     * the third.
     */
    public final MutableState firstState;

    public final MutableState secondState;

    public final SpringSpec springSpec;

    public final MutableFloatState floatState;

    public SpacetimeDialogAction(CoroutineScope coroutineScope, State state, MutableState mutableState, MutableState mutableState2, SpringSpec springSpec, MutableFloatState mutableFloatState, int variant) {
        this.variant = variant;
        this.scope = coroutineScope;
        this.state = state;
        this.firstState = mutableState;
        this.secondState = mutableState2;
        this.springSpec = springSpec;
        this.floatState = mutableFloatState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.variant;
        SpringSpec springSpec = this.springSpec;
        MutableFloatState mutableFloatState = this.floatState;
        switch (i) {
            case 0:
                // getValue is evaluated at this moment, so the latest callback held in state is
                // the one handed over.
                ComposerSpacetimeDialogKt.dismissSpacetimeDialog(this.scope, this.firstState, this.secondState, springSpec, mutableFloatState, (Function0) this.state.getValue());
                return Unit.INSTANCE;
            case 1:
                ComposerSpacetimeDialogKt.dismissSpacetimeDialog(this.scope, this.firstState, this.secondState, springSpec, mutableFloatState, (Function0) this.state.getValue());
                return Unit.INSTANCE;
            default:
                ComposerSpacetimeDialogKt.dismissSpacetimeDialog(this.scope, this.firstState, this.secondState, springSpec, mutableFloatState, (Function0) this.state.getValue());
                return Unit.INSTANCE;
        }
    }
}
