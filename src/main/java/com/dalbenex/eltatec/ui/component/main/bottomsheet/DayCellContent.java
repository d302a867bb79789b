/*
 * Restart lambda for the date picker's DayCell. It holds the RowScope and the arguments of one
 * cell (day number, selected, today and enabled flags, and the click callback) and replays them
 * with a fresh Composer.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DayCellContent implements Function2 {
    public final RowScope rowScope;
    public final int day;
    public final boolean selected;
    public final boolean today;
    public final boolean enabled;
    public final Function0 onClick;
    public final int changedFlags;

    public DayCellContent(RowScope rowScope, int day, boolean selected, boolean today, boolean enabled, Function0 onClick, int changedFlags) {
        this.rowScope = rowScope;
        this.day = day;
        this.selected = selected;
        this.today = today;
        this.enabled = enabled;
        this.onClick = onClick;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // The stored changedFlags gets its lowest bit set and is normalised by updateChangedFlags
        // before the call; invoke's own second argument does not reach DayCell.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        DateTimePickerSheetKt.DayCell(this.rowScope, this.day, this.selected, this.today, this.enabled, this.onClick, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
