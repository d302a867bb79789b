/*
 * Turns horizontal pointer drags into slider moves. Each drag event shifts the value held in
 * dragValue by the drag's share of the track width, scaled to the step count. The result is
 * clamped to 0..steps and passed on to updateSliderPosition.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.input.pointer.PointerEventKt;
import androidx.compose.ui.input.pointer.PointerInputChange;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class SliderDragHandler implements Function1 {
    public final Context context;
    public final int steps;
    /**
     * Starting point when dragValue holds null, used both before and after the update.
     */
    public final float defaultValue;
    public final float trackWidth;

    public final State valueState;
    public final MutableState dragValue;
    public final State feedbackState;

    public SliderDragHandler(float defaultValue, float trackWidth, int steps, MutableState dragValue, Context context, State valueState, State feedbackState) {
        this.defaultValue = defaultValue;
        this.trackWidth = trackWidth;
        this.steps = steps;
        this.dragValue = dragValue;
        this.context = context;
        this.valueState = valueState;
        this.feedbackState = feedbackState;
    }

    @Override
    public final Object invoke(Object obj) {
        PointerInputChange pointerInputChange = (PointerInputChange) obj;
        MutableState mutableState = this.dragValue;
        Float current = (Float) mutableState.getValue();
        float fallback = this.defaultValue;
        float floatValue = current != null ? current.floatValue() : fallback;
        // The value range runs from 0 to steps, so a drag of one full track width moves the value
        // by steps.
        float maxValue = (float) this.steps;
        // The x component of the drag offset sits in the high 32 bits.
        float fraction = Float.intBitsToFloat((int) (PointerEventKt.positionChange(pointerInputChange) >> 32)) / this.trackWidth;
        // With steps 10, trackWidth 200, a 40 px drag and current value 3: 40 / 200 = 0.2 and 0.2
        // * 10 + 3 = 5. A -80 px drag from 3 gives -1, which is clamped to 0.
        mutableState.setValue(RangesKt.coerceIn(fraction * maxValue + floatValue, 0.0f, maxValue));
        Float updated = (Float) mutableState.getValue();
        ComposerPrecisionSliderKt.updateSliderPosition(this.steps, this.context, this.valueState, this.feedbackState, updated != null ? updated.floatValue() : fallback);
        // Consuming the change marks the event as handled, so other pointer handlers can see it
        // was used.
        pointerInputChange.consume();
        return Unit.INSTANCE;
    }
}
