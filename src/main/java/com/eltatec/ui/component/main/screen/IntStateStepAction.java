/*
 * Click action that moves a MutableIntState by 12 in one direction and clamps the result to the
 * range 1 to 9988.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IntStateStepAction implements Function0 {
    // 0 steps the value down by 12, anything else steps it up by 12.
    public final int kind;
    public final MutableIntState state;

    public IntStateStepAction(MutableIntState selectedYearOffset, int i) {
        // Any value other than 0 behaves as the step-up case.
        this.kind = i;
        this.state = selectedYearOffset;
    }

    @Override
    public final Object invoke() {
        MutableIntState mutableIntState = this.state;
        switch (this.kind) {
            case 0:
                int year = mutableIntState.getIntValue() - 12;
                // Example: 5 minus 12 is -7, which is stored as 1.
                int newOffset = year < 1 ? 1 : year;
                mutableIntState.setIntValue(newOffset);
                return Unit.INSTANCE;
            default:
                int year2 = mutableIntState.getIntValue() + 12;
                // Example: 9980 plus 12 is 9992, which is stored as 9988. 9976 plus 12 is exactly
                // 9988 and is kept.
                int newOffset2 = year2 > 9988 ? 9988 : year2;
                mutableIntState.setIntValue(newOffset2);
                return Unit.INSTANCE;
        }
    }
}
