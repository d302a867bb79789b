/*
 * Replays a call to ComposerTimePresentationKt.ComposerMomentHeadline using arguments captured at
 * construction, acting as a Function2 that receives a Composer and an int. Each invoke passes the
 * same twelve captured values. The headline is therefore redrawn with the moment, date, zone name,
 * subtitle, editability, placeholder and four callbacks it was first built with, plus both masks.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ComposerMomentHeadlineWrapper implements Function2 {
    public final ZonedDateTime moment;
    public final LocalDate date;
    public final String zoneName;
    public final String subtitle;
    public final boolean isEditable;
    public final String placeholder;
    public final Function1 onDateChange;
    public final Function1 onTimeChange;
    public final Function0 onCancel;
    public final Function0 onSave;
    /**
     * Of the two masks, only changedBits is adjusted, and only at call time; defaultBits goes
     * through untouched as the last argument.
     */
    public final int changedBits;
    public final int defaultBits;

    public ComposerMomentHeadlineWrapper(ZonedDateTime moment, LocalDate date, String zoneName, String subtitle, boolean isEditable, String placeholder, Function1 onDateChange, Function1 onTimeChange, Function0 onCancel, Function0 onSave, int changedBits, int defaultBits) {
        this.moment = moment;
        this.date = date;
        this.zoneName = zoneName;
        this.subtitle = subtitle;
        this.isEditable = isEditable;
        this.placeholder = placeholder;
        this.onDateChange = onDateChange;
        this.onTimeChange = onTimeChange;
        this.onCancel = onCancel;
        this.onSave = onSave;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        ((Number)obj2).intValue();
        // The input to updateChangedFlags always has bit 0 set, e.g. a captured 0b0110 is handed
        // in as 0b0111.
        int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
        ComposerTimePresentationKt.ComposerMomentHeadline(this.moment, this.date, this.zoneName, this.subtitle, this.isEditable, this.placeholder, this.onDateChange, this.onTimeChange, this.onCancel, this.onSave, composer, changedFlags, this.defaultBits);
        return Unit.INSTANCE;
    }
}
