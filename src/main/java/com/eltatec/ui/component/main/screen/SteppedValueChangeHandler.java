/*
 * Each call rounds the incoming value to a whole number and stores it in progress. It then reads
 * that value back and passes it to updateTimeValue, together with the step count and the selected,
 * min, max, step and value states.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.jvm.functions.Function1;

/**
 * Change handler for a stepped picker. It converts the incoming value, stores it in progress, and
 * applies it as an int through updateTimeValue.
 */
public final class SteppedValueChangeHandler implements Function1 {
    public final androidx.compose.runtime.MutableState selectedState;
    public final androidx.compose.runtime.State minState;
    public final androidx.compose.runtime.State maxState;
    public final androidx.compose.runtime.State stepState;
    public final androidx.compose.runtime.State valueState;
    public final androidx.compose.runtime.MutableFloatState progress;
    public final int steps;

    public SteppedValueChangeHandler(androidx.compose.runtime.MutableFloatState mutableFloatState, int i, androidx.compose.runtime.MutableState mutableState, androidx.compose.runtime.State state, androidx.compose.runtime.State state2, androidx.compose.runtime.State state3, androidx.compose.runtime.State state4) {
        this.progress = mutableFloatState;
        this.steps = i;
        this.selectedState = mutableState;
        this.minState = state;
        this.maxState = state2;
        this.stepState = state3;
        this.valueState = state4;
    }

    @Override
    public final Object invoke(Object obj) {
        // roundToInt rounds to the nearest integer, with ties going toward positive infinity, so
        // 2.5 becomes 3 and 2.4 becomes 2. A NaN input throws IllegalArgumentException.
        float roundToInt = kotlin.math.MathKt.roundToInt(((Number) obj).floatValue());
        this.progress.setFloatValue(roundToInt);
        // Reads back the float just written, so the int always matches the rounded value; for
        // example 3.0f becomes 3.
        int roundToInt2 = (int) this.progress.getFloatValue();
        // The captured states go to updateTimeValue in the order selected, min, max, step and
        // value, and the rounded int is the last argument.
        com.eltatec.ui.component.main.screen.ComposerSteppedPickerKt.updateTimeValue(this.steps, this.selectedState, this.minState, this.maxState, this.stepState, this.valueState, roundToInt2);
        // Always returns true, whatever updateTimeValue did.
        return Boolean.valueOf(true);
    }
}
