/*
 * Frame callback that turns a frame timestamp into a progress fraction between 0 and 1 and writes
 * it into a shared MutableDoubleState.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.MutableDoubleState;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class ProgressUpdater implements Function1 {
    public final MutableDoubleState progress;
    /**
     * Frame timestamp, in nanoseconds, that counts as progress 0.
     */
    public final long startTime;
    /**
     * Time in seconds that progress takes to go from 0 to 1.
     */
    public final double durationSeconds;


    public ProgressUpdater(long startTime, double durationSeconds, MutableDoubleState progress) {
        this.startTime = startTime;
        this.durationSeconds = durationSeconds;
        this.progress = progress;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object p1) {
        // Elapsed frame time in seconds as a fraction of the duration, clamped to [0, 1]
        double fraction = RangesKt.coerceIn(((((Number) p1).longValue() - this.startTime) / 1000000000.0d) / this.durationSeconds, 0.0d, 1.0d);
        Set<String> set = ExpressiveContentTextKt.expressiveEffectNames;
        // For example, with startTime 0 and durationSeconds 2, a frame at 500000000 ns gives 0.5 /
        // 2 = 0.25. Frames more than 2 s after the start all give 1.
        this.progress.setDoubleValue(fraction);
        return Unit.INSTANCE;
    }
}
