/*
 * Reads a material3 SheetState on demand. Variant 0 returns the current and target values as a
 * Pair. Any other variant returns only the current value.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material3.SheetState;
import androidx.compose.material3.SheetValue;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class SheetStateReader implements Function0 {
    public final int variant;

    public final SheetState sheetState;

    public SheetStateReader(SheetState sheetState, int variant) {
        this.variant = variant;
        this.sheetState = sheetState;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                SheetState sheetState = this.sheetState;
                SheetValue currentValue = sheetState.getCurrentValue();
                SheetValue targetValue = sheetState.getTargetValue();
                // While an animation runs the two values can differ, for example (Expanded,
                // Hidden) during a hide; when the sheet is at rest they are equal.
                return new Pair<>(currentValue, targetValue);
            default:
                return this.sheetState.getCurrentValue();
        }
    }
}
