/*
 * Dismiss callback for a material3 bottom sheet. It always clears the sheet-visible flag in the
 * main view model. Unless keepSheetOpen is set, it also launches a coroutine on the given scope
 * that moves the sheet to its partial height.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material3.SheetState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final class HideSheetAction implements Function0<Unit> {

    public final MainActivity activity;

    /**
     * When true, only the view model flag changes and the sheet's own state is left as it is.
     */
    public final boolean keepSheetOpen;

    public final CoroutineScope scope;

    public final SheetState sheetState;

    public HideSheetAction(MainActivity mainActivity, boolean keepSheetOpen, CoroutineScope coroutineScope, SheetState sheetState) {
        this.activity = mainActivity;
        this.keepSheetOpen = keepSheetOpen;
        this.scope = coroutineScope;
        this.sheetState = sheetState;
    }

    @Override
    public final Unit invoke() {
        // Runs synchronously before any coroutine starts, so the view model reports the sheet as
        // hidden even while the sheet is still animating or staying open.
        this.activity.getMainViewModel().setSheetVisible(false);

        // Only when keepSheetOpen is false is a block built around sheetState and launched: it
        // drops the sheet to partial height.
        if (!(this.keepSheetOpen)) {
            SheetState sheetState = this.sheetState;
            Function2<CoroutineScope, kotlin.coroutines.Continuation<? super Unit>, Object> block =
                    (scope, continuation) -> SheetPartialExpanderKt.partialExpandSheet(sheetState, continuation);
            // The returned Job is not kept, so invoke returns at once and nothing here waits for
            // or cancels the partial expand.
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
        }
        return Unit.INSTANCE;
    }
}
