/*
 * Scales an Integer by the slot record's direction, read on each call. Variant 0 returns value
 * times direction, and any other variant returns the negated product. With direction -1 and input
 * 3, variant 0 yields -3 and variant 1 yields 3.
 */
package com.dalbenex.eltatec.ui.component.common;

import kotlin.jvm.functions.Function1;

public final class DirectionScaleFunction implements Function1 {
    public final int variant;
    public final AnimatedNumericSlotRecord $slotRecord;

    public DirectionScaleFunction(AnimatedNumericSlotRecord animatedNumericSlotRecord, int i) {
        this.variant = i;
        this.$slotRecord = animatedNumericSlotRecord;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return Integer.valueOf(((Integer) obj).intValue() * this.$slotRecord.getDirection());
            default:
                return Integer.valueOf(this.$slotRecord.getDirection() * (-((Integer) obj).intValue()));
        }
    }
}
