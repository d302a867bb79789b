/*
 * Click action for confirming the date and time picker. When invoked, it launches a coroutine in
 * the given scope that runs confirmDateTimePicker with the dismiss and confirm callbacks, the
 * sheet state and the five int states for year, month, day, hour and minute. invoke returns right
 * after launching and does not wait for the coroutine.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.material3.SheetState;
import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

public final class DateTimePickerSheetAction implements Function0 {
    public final CoroutineScope scope;
    public final Function1 onDismiss;
    public final SheetState sheetState;
    public final Function0 onConfirm;
    /**
     * The five MutableIntState holders are passed themselves, not their current ints, so the
     * coroutine works with the holders rather than with values read at click time.
     */
    public final MutableIntState yearState;
    public final MutableIntState monthState;
    public final MutableIntState dayState;
    public final MutableIntState hourState;
    public final MutableIntState minuteState;

    public DateTimePickerSheetAction(CoroutineScope scope, Function1 onDismiss, SheetState sheetState, Function0 onConfirm, MutableIntState yearState, MutableIntState monthState, MutableIntState dayState, MutableIntState hourState, MutableIntState minuteState) {
        this.scope = scope;
        this.onDismiss = onDismiss;
        this.sheetState = sheetState;
        this.onConfirm = onConfirm;
        this.yearState = yearState;
        this.monthState = monthState;
        this.dayState = dayState;
        this.hourState = hourState;
        this.minuteState = minuteState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Function1 onDismiss = this.onDismiss;
        SheetState sheetState = this.sheetState;
        Function0 onConfirm = this.onConfirm;
        MutableIntState yearState = this.yearState;
        MutableIntState monthState = this.monthState;
        MutableIntState dayState = this.dayState;
        MutableIntState hourState = this.hourState;
        MutableIntState minuteState = this.minuteState;
        // EmptyCoroutineContext adds nothing to the scope's own context, and
        // CoroutineStart.DEFAULT schedules the coroutine on that context's dispatcher rather than
        // running it inline. The fields are copied into locals first, and the lambda captures
        // those locals.
        BuildersKt.launch(this.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (coroutineScope, continuation) -> DateTimePickerConfirmKt.confirmDateTimePicker(onDismiss, sheetState, onConfirm, yearState, monthState, dayState, hourState, minuteState, continuation));
        return Unit.INSTANCE;
    }
}
