/*
 * Replays PlanetDatePickerKt.DialTickWithFlags with three captured floats, a confirm callback and
 * a Modifier, acting as a Function2 invoked with a Composer and an int.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlanetDatePickerWrapper implements Function2 {
    /**
     * minValue, maxValue and initialValue are forwarded in this order as the first three
     * arguments; nothing here checks that initialValue lies between the other two.
     */
    public final float minValue;
    public final float maxValue;
    public final float initialValue;
    /**
     * Handed over as is; invoke never calls it itself.
     */
    public final Function0 onConfirm;
    public final Modifier modifier;
    public final int changedBits;
    public final int defaultBits;

    public PlanetDatePickerWrapper(float minValue, float maxValue, float initialValue, Function0 onConfirm, Modifier modifier, int changedBits, int defaultBits) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.initialValue = initialValue;
        this.onConfirm = onConfirm;
        this.modifier = modifier;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        ((Number)obj2).intValue();
        // Both masks pass through unchanged with no low bit set. The int argument is ignored.
        PlanetDatePickerKt.DialTickWithFlags(this.minValue, this.maxValue, this.initialValue, this.onConfirm, this.modifier, composer, this.changedBits, this.defaultBits);
        return kotlin.Unit.INSTANCE;
    }
}
