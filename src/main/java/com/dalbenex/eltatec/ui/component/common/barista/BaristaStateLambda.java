/*
 * Captures the text, weight, long value and flags of a BaristaSentence call so Compose can run
 * that call again as a restart lambda. The fields are final and set once in the constructor.
 */
package com.dalbenex.eltatec.ui.component.common.barista;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BaristaStateLambda implements Function2 {
    public final String text;
    public final float weight;
    public final long secondary;
    public final int flags;

    public BaristaStateLambda(final String text, final float weight, final long secondary, final int flags) {
        this.text = text;
        this.weight = weight;
        this.secondary = secondary;
        this.flags = flags;
    }

    /**
     * Recomposes BaristaSentence with the captured arguments. The changed argument is ignored.
     */
    @Override
    public final Object invoke(Object value, Object index) {
        Composer exit = (Composer) value;
        ((Integer) index).intValue();
        // Or-ing 1 into flags sets the lowest changed bit before updateChangedFlags adjusts it,
        // e.g. flags 4 becomes 5.
        BaristaViewKt.BaristaSentence(this.text, this.weight, this.secondary, exit, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
