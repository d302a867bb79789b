/*
 * No-argument action that starts a coroutine in the given scope to act on a modal bottom sheet,
 * then returns at once without waiting for it. Kind 0 launches SheetHideSuspendLambda and any
 * other kind launches SheetHideSuspendLambdaSecond, each given the same sheet state.
 */
package com.dalbenex.eltatec.ui.component.login;

import androidx.compose.material.ModalBottomSheetState;

import com.dalbenex.eltatec.ui.component.main.SheetHideSuspendLambda;
import com.dalbenex.eltatec.ui.component.main.SheetHideSuspendLambdaSecond;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final /* synthetic */ class ModalSheetAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ CoroutineScope scope;
    public final /* synthetic */ ModalBottomSheetState sheetState;

    public /* synthetic */ ModalSheetAction(CoroutineScope scope, ModalBottomSheetState sheetState, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.sheetState = sheetState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                CoroutineScope coroutineScope = this.scope;
                ModalBottomSheetState modalBottomSheetState = this.sheetState;
                // EmptyCoroutineContext keeps the scope's own context, and CoroutineStart.DEFAULT
                // schedules the body straight away; the returned Job is discarded, so this run can
                // be cancelled only through the scope.
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SheetHideSuspendLambda(modalBottomSheetState));
                return Unit.INSTANCE;
            default:
                CoroutineScope sheetScope = this.scope;
                ModalBottomSheetState sheet = this.sheetState;
                BuildersKt.launch(sheetScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SheetHideSuspendLambdaSecond(sheet));
                return Unit.INSTANCE;
        }
    }
}
