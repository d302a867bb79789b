/*
 * Restart lambda for the date picker's CalendarGrid. It stores every argument of one CalendarGrid
 * call and, when invoked with a Composer, calls it again with the same year, month, selected day,
 * date, enabled flag and the three callbacks.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.time.LocalDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CalendarGridContent implements Function2 {
    public final int year;
    public final int month;
    public final int selectedDay;
    public final LocalDateTime date;
    public final boolean enabled;
    public final Function1 onDateSelected;
    public final Function0 onPrevious;
    public final Function0 onNext;
    /**
     * changedFlags is the int that gets the lowest bit set and goes through updateChangedFlags;
     * flags is passed as the last argument exactly as stored.
     */
    public final int changedFlags;
    public final int flags;

    public CalendarGridContent(int year, int month, int selectedDay, LocalDateTime date, boolean enabled, Function1 onDateSelected, Function0 onPrevious, Function0 onNext, int changedFlags, int flags) {
        this.year = year;
        this.month = month;
        this.selectedDay = selectedDay;
        this.date = date;
        this.enabled = enabled;
        this.onDateSelected = onDateSelected;
        this.onPrevious = onPrevious;
        this.onNext = onNext;
        this.changedFlags = changedFlags;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // ORing 1 into the stored flags before normalising them follows Compose's pattern for
        // re-running a composable from its restart scope.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        DateTimePickerSheetKt.CalendarGrid(this.year, this.month, this.selectedDay, this.date, this.enabled, this.onDateSelected, this.onPrevious, this.onNext, composer, updateChangedFlags, this.flags);
        return Unit.INSTANCE;
    }
}
