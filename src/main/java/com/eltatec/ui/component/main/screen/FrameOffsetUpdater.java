/*
 * Turns a frame timestamp into a scroll offset and writes it into a shared MutableFloatState, as a
 * Function1 taking the frame time. First, the elapsed time since startTime is converted to
 * seconds. Next, baseHeight is divided by the display density, and
 * DynamicLayoutHeaderLabelKt.headlineScrollOffset turns both values into an offset. That offset is
 * multiplied by the density again before being stored. Whoever reads offsetState sees the newest
 * value after each call.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.ui.unit.Density;

import com.dalbenex.eltatec.utils.DynamicLayoutHeaderLabelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FrameOffsetUpdater implements Function1 {
    /**
     * Read in the same unit as the frame argument; the division by 1e9 in invoke treats both as
     * nanoseconds.
     */
    public final long startTime;
    public final int baseHeight;
    public final Density density;
    public final MutableFloatState offsetState;
    public final int mode;

    public FrameOffsetUpdater(long startTime, int baseHeight, Density density, MutableFloatState offsetState, int mode) {
        this.mode = mode;
        this.startTime = startTime;
        this.baseHeight = baseHeight;
        this.density = density;
        this.offsetState = offsetState;
    }

    @Override
    public final Object invoke(Object frame2) {
        // The three branches compute identically; mode only selects which copy runs.
        switch (this.mode) {
            case 0: {
            // The subtraction is done on longs and then widened to double, so a frame earlier than
            // startTime gives a negative elapsed time rather than an error.
            double elapsedSeconds = ((Number) ((Number) frame2)).longValue() - this.startTime;
            long nanosPerSecond = 1000000000;
            // Example: startTime 2_000_000_000 and a frame of 2_500_000_000 give 500_000_000 ns,
            // which divides to 0.5 s.
            elapsedSeconds = elapsedSeconds / nanosPerSecond;
            // With baseHeight 84 and density 2.0 this is 42; the offset from headlineScrollOffset
            // is multiplied by the same density, so a result of 10 is stored as 20.
            float fontSizeDp = (float) this.baseHeight / this.density.getDensity();
            float currentOffsetDp = DynamicLayoutHeaderLabelKt.headlineScrollOffset(elapsedSeconds, fontSizeDp);
            float currentOffsetPx = (float) currentOffsetDp * this.density.getDensity();
            this.offsetState.setFloatValue(currentOffsetPx);
            return Unit.INSTANCE;        }
            case 1: {
            double elapsedSeconds = ((Number) ((Number) frame2)).longValue() - this.startTime;
            long nanosPerSecond = 1000000000;
            elapsedSeconds = elapsedSeconds / nanosPerSecond;
            float fontSizeDp = (float) this.baseHeight / this.density.getDensity();
            float currentOffsetDp = DynamicLayoutHeaderLabelKt.headlineScrollOffset(elapsedSeconds, fontSizeDp);
            float currentOffsetPx = (float) currentOffsetDp * this.density.getDensity();
            this.offsetState.setFloatValue(currentOffsetPx);
            return Unit.INSTANCE;        }
            default: {
            double elapsedSeconds = ((Number) ((Number) frame2)).longValue() - this.startTime;
            long nanosPerSecond = 1000000000;
            elapsedSeconds = elapsedSeconds / nanosPerSecond;
            float fontSizeDp = (float) this.baseHeight / this.density.getDensity();
            float currentOffsetDp = DynamicLayoutHeaderLabelKt.headlineScrollOffset(elapsedSeconds, fontSizeDp);
            float currentOffsetPx = (float) currentOffsetDp * this.density.getDensity();
            this.offsetState.setFloatValue(currentOffsetPx);
            return Unit.INSTANCE;        }
        }
    }
}
