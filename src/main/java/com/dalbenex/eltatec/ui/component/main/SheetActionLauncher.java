package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material.ModalBottomSheetState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Each variant builds its own block around sheetState and passes it to BuildersKt.c on the same
 * scope.
 */
public final class SheetActionLauncher implements Function0 {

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
    public final Object invoke() {
        // The variant is fixed at construction. Any value other than 0 or 1 takes the third block,
        // and every branch returns Unit.
        switch (this.variant) {
            case 0:
                MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$1$1 firstBlock = new MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$1$1(this.sheetState, null);
                BuildersKt.c(this.scope, null, null, firstBlock, 3);
                return Unit.INSTANCE;
            case 1:
                MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$2$1 secondBlock = new MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$2$1(this.sheetState, null);
                BuildersKt.c(this.scope, null, null, secondBlock, 3);
                return Unit.INSTANCE;
            default:
                MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$3$1 thirdBlock = new MainScreenKt$initMainActivity$MainApp$1$16$3$1$2$1$1$4$1$3$1(this.sheetState, null);
                BuildersKt.c(this.scope, null, null, thirdBlock, 3);
                return Unit.INSTANCE;
        }
    }
}
