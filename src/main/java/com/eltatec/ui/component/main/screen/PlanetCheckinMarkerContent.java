/*
 * Callback that redraws a precision index label, passing kind as the label's first argument along
 * with the modifier.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetCheckinMarkerContent implements Function2 {
    public final int changedBits;
    public final int changedBits2;
    public final Modifier modifier;
    public final int kind;

    /**
     * The constructor takes kind, then changedBits, then changedBits2, and the modifier last.
     */
    public PlanetCheckinMarkerContent(int i, int i2, int i3, Modifier modifier) {
        this.kind = i;
        this.modifier = modifier;
        this.changedBits = i2;
        this.changedBits2 = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Both flag values are forwarded exactly as captured, with no bit set and no
        // updateChangedFlags.
        PlanetCheckinMarkerKt.PrecisionIndexLabel(this.kind, this.modifier, composer, this.changedBits, this.changedBits2);
        return Unit.INSTANCE;
    }
}
