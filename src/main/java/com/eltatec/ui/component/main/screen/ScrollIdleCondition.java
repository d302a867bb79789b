package com.eltatec.ui.component.main.screen;

import kotlin.jvm.functions.Function0;

/**
 * Condition over the work gate. Variant 0 is true only when nothing is scrolling and the pending
 * work count is zero; any other variant reports scrolling alone.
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
                    return !gate.isScrolling() && gate.getPendingWorkCount() == 0L;
                }
            default:
                return this.squareScrollWorkGate.isScrolling();
        }
    }
}
