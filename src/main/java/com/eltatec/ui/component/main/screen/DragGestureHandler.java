/*
 * Adds the horizontal part of each pointer movement to a float offset state, clamps the result to
 * the range from -minOffset to maxOffset, and consumes the change.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.ui.input.pointer.PointerEventKt;
import androidx.compose.ui.input.pointer.PointerInputChange;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class DragGestureHandler implements Function1 {
    public final MutableFloatState offsetState;
    /**
     * Held as a positive distance; invoke negates it to form the lower bound.
     */
    public final float minOffset;
    public final float maxOffset;

    public DragGestureHandler(float f, float f2, MutableFloatState mutableFloatState) {
        this.minOffset = f;
        this.maxOffset = f2;
        this.offsetState = mutableFloatState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        PointerInputChange pointerInputChange = (PointerInputChange) obj;
        MutableFloatState mutableFloatState = this.offsetState;
        // Example: offset 30, delta 40, minOffset 100, maxOffset 50 gives 70, which is clamped to
        // 50. coerceIn throws if -minOffset exceeds maxOffset.
        float floatValue = mutableFloatState.getFloatValue();
        // The high 32 bits of the packed offset hold the horizontal drag delta
        mutableFloatState.setFloatValue(RangesKt.coerceIn(Float.intBitsToFloat((int) (PointerEventKt.positionChange(pointerInputChange) >> 32)) + floatValue, -this.minOffset, this.maxOffset));
        // Marks the change consumed, so other pointer handlers that check consumption do not act
        // on the same movement.
        pointerInputChange.consume();
        return Unit.INSTANCE;
    }
}
