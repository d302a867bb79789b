package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function2;

/**
 * Selector 0 renders the primary flight card; any other value renders the secondary one.
 */
public final class TravelingCardLambda2 implements Function2 {

    // Chooses which card composable invoke() renders.
    public final int selector;
    public final InteractiveCardFlight flight;
    public final Shape shape;
    public final Modifier modifier;
    public final int changedBits;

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
            // Unlike most lambdas here, changedBits is passed through unchanged: bit 0 is not set
            // and updateChangedFlags is not called.
            case 0 -> TravelingCardKt.renderFlightCardPrimary(this.flight, this.shape, this.modifier, composer,
                    this.changedBits);
            default -> TravelingCardKt.renderFlightCardSecondary(this.flight, this.shape, this.modifier, composer,
                    this.changedBits);
        };
    }
}
