package com.eltatec.ui.component.main.screen;

import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Slider change handler. It always records the raw value in sliderState, and copies it to
 * selectedState only when not snapping and the current Dp is within half a unit of threshold.
 */
public final class SliderValueChangeHandler implements Function1 {
    public final androidx.compose.runtime.MutableState selectedState;
    public final androidx.compose.runtime.State dpState;
    public final boolean snapping;
    public final float threshold;
    public final androidx.compose.runtime.MutableState sliderState;

    public SliderValueChangeHandler(androidx.compose.runtime.MutableState mutableState, boolean z, float f, androidx.compose.runtime.State state, androidx.compose.runtime.MutableState mutableState2) {
        this.sliderState = mutableState;
        this.snapping = z;
        this.threshold = f;
        this.dpState = state;
        this.selectedState = mutableState2;
    }

    @Override
    public final Object invoke(Object obj) {
        float floatValue = ((Number) obj).floatValue();
        this.sliderState.setValue(floatValue);
        // With threshold 24, a Dp of 24.3 differs by 0.3, which is under 0.5, so the value is
        // copied. A Dp of 24.6 is not copied.
        if (!this.snapping && Math.abs(((Dp) this.dpState.getValue()).getValue() - this.threshold) < 0.5f) {
            this.selectedState.setValue(floatValue);
        }
        return Unit.INSTANCE;
    }
}
