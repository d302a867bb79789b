/*
 * Restart callback that replays FindPeopleScreenKt.FindPeopleAction with its stored text, two
 * flags, color, click callback and flag words.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FindPeopleScreenComposable implements Function2 {
    public final String text;
    public final boolean firstFlag;
    public final boolean secondFlag;
    /**
     * Kept as a raw long and handed through unchanged; no conversion happens here.
     */
    public final long color;
    public final Function0 onClick;
    public final int changedFlags;
    public final int defaultFlags;

    public FindPeopleScreenComposable(String str, boolean z, boolean z2, long j, Function0 function0, int i, int i2) {
        this.text = str;
        this.firstFlag = z;
        this.secondFlag = z2;
        this.color = j;
        this.onClick = function0;
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // No updateChangedFlags step runs in this callback. The Integer is only null-checked
        // through getClass().
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // changedFlags pass through with the force bit set.
        FindPeopleScreenKt.FindPeopleAction(this.text, this.firstFlag, this.secondFlag, this.color, this.onClick, composer, this.changedFlags | 1, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
