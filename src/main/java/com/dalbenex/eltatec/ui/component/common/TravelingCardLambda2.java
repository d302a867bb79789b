/*
 * Defers a FlightShadow call for an InteractiveCardFlight as a Function2 that Compose invokes with
 * a Composer; the second argument is ignored. The flight, shape and modifier pass through
 * unchanged.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TravelingCardLambda2 implements Function2 {

    // Chooses which card composable invoke() renders.
    public final int selector;
    public final InteractiveCardFlight flight;
    public final Shape shape;
    public final Modifier modifier;
    public final int changedBits;

    /**
     * Any selector value renders the same FlightShadow call, since both branches of invoke are
     * identical.
     */
    public TravelingCardLambda2(InteractiveCardFlight flight, Shape shape, Modifier modifier, int changedBits, int selector) {
        this.selector = selector;
        this.flight = flight;
        this.shape = shape;
        this.modifier = modifier;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        Composer composer = (Composer) object1;
        return switch (this.selector) {
            case 0 -> {
                // changedBits gets bit 0 set before updateChangedFlags, so 8 becomes 9.
                TravelingCardKt.FlightShadow(this.flight, this.shape, this.modifier, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                yield Unit.INSTANCE;
            }
            default -> {
                TravelingCardKt.FlightShadow(this.flight, this.shape, this.modifier, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                yield Unit.INSTANCE;
            }
        };
    }
}
