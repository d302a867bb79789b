/*
 * Builds a no-argument callback that launches a suspend block for a ModalBottomSheetState on the
 * given coroutine scope. Variant 1 uses SheetHideSuspendLambdaSecond. Variant 0 and any other
 * value use SheetHideSuspendLambda. Each call builds a new block, starts it with the default start
 * mode and an empty extra context, and returns at once without keeping the Job. Repeated calls can
 * therefore run several blocks on the same sheet at the same time.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material.ModalBottomSheetState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/**
 * Each variant launches a block that hides sheetState on the same scope.
 */
public final class SheetActionLauncher implements Function0<Unit> {

    /**
     * 1 picks the second block type; all other values pick SheetHideSuspendLambda.
     */
    public final int variant;

    public final CoroutineScope scope;

    public final ModalBottomSheetState sheetState;

    public SheetActionLauncher(
            CoroutineScope coroutineScope, ModalBottomSheetState modalBottomSheetState, int variant) {
        this.variant = variant;
        this.scope = coroutineScope;
        this.sheetState = modalBottomSheetState;
    }

    @Override
    public final Unit invoke() {
        switch (this.variant) {
            case 0:
                SheetHideSuspendLambda firstBlock = new SheetHideSuspendLambda(this.sheetState);
                // A fresh block is built per call, so no block instance is shared between
                // launches.
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, firstBlock);
                return Unit.INSTANCE;
            case 1:
                SheetHideSuspendLambdaSecond secondBlock = new SheetHideSuspendLambdaSecond(this.sheetState);
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, secondBlock);
                return Unit.INSTANCE;
            default:
                SheetHideSuspendLambda thirdBlock = new SheetHideSuspendLambda(this.sheetState);
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, thirdBlock);
                return Unit.INSTANCE;
        }
    }
}
