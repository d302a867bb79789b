package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.material3.SheetState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

public final class HideSheetAction implements Function0 {

    public final MainActivity activity;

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
    public final Object invoke() {
        // The view model is told the sheet is hidden first, even when keepSheetOpen is true and
        // the sheet state itself is left alone.
        this.activity.getMainViewModel().setSheetVisible(false);

        // Only when keepSheetOpen is false is a block built around sheetState and passed to
        // BuildersKt.c.
        if (!(this.keepSheetOpen)) {
            SheetState sheetState = this.sheetState;
            MainScreenKt$initMainActivity$MainApp$1$5$1 block = new MainScreenKt$initMainActivity$MainApp$1$5$1(sheetState, null);
            BuildersKt.c(this.scope, null, null, block, 3);
        }
        return Unit.INSTANCE;
    }
}
