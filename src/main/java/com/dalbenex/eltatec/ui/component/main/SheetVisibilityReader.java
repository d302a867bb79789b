/*
 * Reads ModalBottomSheetState.isVisible and returns it boxed each time it is invoked. Both
 * branches return that same value, so the variant has no effect on the result.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material.ModalBottomSheetState;

import kotlin.jvm.functions.Function0;

public final class SheetVisibilityReader implements Function0 {

    /**
     * Stored and switched on, but both cases read the same property.
     */
    public final int variant;

    public final ModalBottomSheetState sheetState;

    public SheetVisibilityReader(ModalBottomSheetState modalBottomSheetState, int variant) {
        this.variant = variant;
        this.sheetState = modalBottomSheetState;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return Boolean.valueOf(this.sheetState.isVisible());
            default:
                return Boolean.valueOf(this.sheetState.isVisible());
        }
    }
}
