/*
 * Callback that redraws one of two composables: a stepped date picker or a summary metric. Each
 * constructor fixes kind, 0 for the picker and 1 for the metric, and stores its arguments in
 * shared Object fields whose meaning depends on kind. invoke casts those fields back and calls the
 * chosen composable with the composer it receives.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickerContentInvoker implements Function2 {
    /**
     * Holds the Function0 for kind 0 and the horizontal alignment for kind 1.
     */
    public final Object alignment;
    public final int changedBits;
    public final int changedBits2;
    public final int kind;
    public final long millis;
    /**
     * For kind 0, primary is the LocalDate and secondary is the Function1. For kind 1, they are
     * the first and second strings.
     */
    public final Object primary;
    public final Object secondary;

    public PickerContentInvoker(LocalDate localDate, Function1 function1, Function0 function0, long millis, int changedBits, int changedBits2) {
        this.kind = 0;
        this.primary = localDate;
        this.secondary = function1;
        this.alignment = function0;
        this.millis = millis;
        this.changedBits = changedBits;
        this.changedBits2 = changedBits2;
    }

    /**
     * Argument order differs from the date picker constructor, because millis comes first here.
     */
    public PickerContentInvoker(long millis, java.lang.String str, java.lang.String str2, Alignment.Horizontal horizontal, int i, int i2) {
        this.kind = 1;
        this.millis = millis;
        this.primary = str;
        this.secondary = str2;
        this.alignment = horizontal;
        this.changedBits = i;
        this.changedBits2 = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (this.kind) {
            case 0:
                // Both kinds get the lowest changed bit set through updateChangedFlags.
                // changedBits2 passes through untouched in both kinds.
                ComposerSteppedPickerKt.ComposerSteppedDatePicker_ww6aTOc((LocalDate) this.primary, (Function1) this.secondary, (Function0) this.alignment, this.millis, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.changedBits2);
                return Unit.INSTANCE;
            // Only the second constructor produces a kind other than 0, so only its instances land
            // here.
            default:
                ExperiencePagesKt.SummaryMetric(this.millis, (java.lang.String) this.primary, (java.lang.String) this.secondary, (Alignment.Horizontal) this.alignment, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.changedBits2);
                return kotlin.Unit.INSTANCE;
        }
    }
}
