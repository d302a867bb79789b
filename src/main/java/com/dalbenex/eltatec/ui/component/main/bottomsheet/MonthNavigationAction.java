/*
 * Steps the picker's calendar one month back or forward by editing shared Compose int states for
 * month, year and day, and records the direction in forwardFlag. Kinds 1 and 2 step forward; kind
 * 0 and every other value step back. After the step, the day is clamped to the new month's length,
 * so the three states form a real date as long as they did before.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;

import java.time.YearMonth;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MonthNavigationAction implements Function0<Unit> {
    public final int kind;
    /**
     * Set to false when stepping back and to true when stepping forward, before the month changes.
     */
    public final MutableState forwardFlag;
    /**
     * monthState must hold 1 to 12 on entry. The wrap only handles exactly 1 and 12, and
     * YearMonth.of throws a DateTimeException for any month it produces outside that range.
     */
    public final MutableIntState monthState;
    public final MutableIntState yearState;
    public final MutableIntState dayState;

    public MonthNavigationAction(int kind, MutableIntState monthState, MutableIntState yearState, MutableIntState dayState, MutableState forwardFlag) {
        this.kind = kind;
        this.forwardFlag = forwardFlag;
        this.monthState = monthState;
        this.yearState = yearState;
        this.dayState = dayState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                this.forwardFlag.setValue(false);
                // January wraps to December of the previous year; the year changes only on this
                // wrap.
                if (this.monthState.getIntValue() == 1) {
                    this.monthState.setIntValue(12);
                    this.yearState.setIntValue(this.yearState.getIntValue() - 1);
                } else {
                    this.monthState.setIntValue(this.monthState.getIntValue() - 1);
                }
                // The clamp uses the new year and month, so leap years are taken into account. For
                // example, stepping back from day 31 of month 3 gives month 2 and day 29 in a leap
                // year, or day 28 otherwise. A day already within the new month is left as it is.
                int lengthOfMonth = YearMonth.of(this.yearState.getIntValue(), this.monthState.getIntValue()).lengthOfMonth();
                if (this.dayState.getIntValue() > lengthOfMonth) {
                    this.dayState.setIntValue(lengthOfMonth);
                }
                return Unit.INSTANCE;
            case 1:
                this.forwardFlag.setValue(true);
                // December wraps to January of the next year: month 12 becomes 1 and the year goes
                // up by one.
                if (this.monthState.getIntValue() == 12) {
                    this.monthState.setIntValue(1);
                    this.yearState.setIntValue(this.yearState.getIntValue() + 1);
                } else {
                    this.monthState.setIntValue(this.monthState.getIntValue() + 1);
                }
                int lengthOfMonth2 = YearMonth.of(this.yearState.getIntValue(), this.monthState.getIntValue()).lengthOfMonth();
                if (this.dayState.getIntValue() > lengthOfMonth2) {
                    this.dayState.setIntValue(lengthOfMonth2);
                }
                return Unit.INSTANCE;
            case 2:
                this.forwardFlag.setValue(true);
                if (this.monthState.getIntValue() == 12) {
                    this.monthState.setIntValue(1);
                    this.yearState.setIntValue(this.yearState.getIntValue() + 1);
                } else {
                    this.monthState.setIntValue(this.monthState.getIntValue() + 1);
                }
                int lengthOfMonth3 = YearMonth.of(this.yearState.getIntValue(), this.monthState.getIntValue()).lengthOfMonth();
                if (this.dayState.getIntValue() > lengthOfMonth3) {
                    this.dayState.setIntValue(lengthOfMonth3);
                }
                return Unit.INSTANCE;
            default:
                this.forwardFlag.setValue(false);
                if (this.monthState.getIntValue() == 1) {
                    this.monthState.setIntValue(12);
                    this.yearState.setIntValue(this.yearState.getIntValue() - 1);
                } else {
                    this.monthState.setIntValue(this.monthState.getIntValue() - 1);
                }
                int lengthOfMonth4 = YearMonth.of(this.yearState.getIntValue(), this.monthState.getIntValue()).lengthOfMonth();
                if (this.dayState.getIntValue() > lengthOfMonth4) {
                    this.dayState.setIntValue(lengthOfMonth4);
                }
                return Unit.INSTANCE;
        }
    }
}
