package com.eltatec.ui.component.main.screen;

import kotlin.jvm.functions.Function0;

/**
 * Condition over the work gate. Variant 0 is true only when no owner holds the gate and the settle
 * delay has passed; any other variant reports the busy state alone.
 */
public final class ScrollIdleCondition implements Function0 {
    // 0: idle check, 1: scrolling check.
    public final int variant;
    public final SquareScrollWorkGate squareScrollWorkGate;

    public ScrollIdleCondition(SquareScrollWorkGate squareScrollWorkGate, int variant) {
        this.variant = variant;
        this.squareScrollWorkGate = squareScrollWorkGate;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                {
                    SquareScrollWorkGate gate = this.squareScrollWorkGate;
                    return !gate.isBusy() && gate.readyRemainingMillis() == 0L;
                }
            default:
                return this.squareScrollWorkGate.isBusy();
        }
    }
}
