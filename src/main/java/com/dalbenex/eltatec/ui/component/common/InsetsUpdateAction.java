/*
 * Captures a viewport and two inset values, and when invoked as a Function0 writes the bottom
 * inset and then the top inset to that viewport.
 */
package com.dalbenex.eltatec.ui.component.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InsetsUpdateAction implements Function0 {

    public final VerticalScrollTransitionViewport flight;
    public final float bottomInset;
    public final float topInset;

    public InsetsUpdateAction(VerticalScrollTransitionViewport flight, float bottomInset, float topInset) {
        this.flight = flight;
        this.bottomInset = bottomInset;
        this.topInset = topInset;
    }

    @Override
    public final Object invoke() {
        VerticalScrollTransitionViewport flight = this.flight;
        // Both stored values are written on every call; nothing is read from the viewport and no
        // value is returned besides Unit.
        flight.setBottomInsetPx$app_release(this.bottomInset);
        flight.setTopInsetPx$app_release(this.topInset);
        return Unit.INSTANCE;
    }
}
