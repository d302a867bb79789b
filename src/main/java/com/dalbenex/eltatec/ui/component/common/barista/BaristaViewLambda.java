/*
 * Captures the arguments of a BaristaView call and replays them when Compose invokes this object
 * with a Composer and a changed-bits Integer. The speaking state, viseme value, item list and
 * modifier are forwarded unchanged. flags gets its lowest bit set, and defaultFlags passes through
 * untouched.
 */
package com.dalbenex.eltatec.ui.component.common.barista;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BaristaViewLambda implements Function2 {
    public final int action;
    public final boolean speaking;
    public final float viseme;
    public final List items;
    public final Modifier modifier;
    public final int flags;
    public final int defaultFlags;

    /**
     * action is the last parameter but is stored first, and it only selects the switch branch. The
     * other values keep BaristaView's parameter order.
     */
    public BaristaViewLambda(boolean speaking, float viseme, List items, Modifier modifier, int flags, int defaultFlags, int action) {
        this.action = action;
        this.speaking = speaking;
        this.viseme = viseme;
        // Only the list reference is stored here, so later changes to that list are seen by the
        // replayed call.
        this.items = items;
        this.modifier = modifier;
        this.flags = flags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object value, Object index) {
        switch (action) {
            case 0 -> {
                Composer meta = (Composer) value;
                ((Integer) index).intValue();
                // Sets the lowest changed bit before updateChangedFlags adjusts the mask, e.g.
                // flags 2 becomes 3.
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                BaristaViewKt.BaristaView(speaking, viseme, items, modifier, meta, changedFlags, defaultFlags);
                return Unit.INSTANCE;
            }
            default -> {
                Composer meta = (Composer) value;
                ((Integer) index).intValue();
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(flags | 1);
                BaristaViewKt.BaristaView(speaking, viseme, items, modifier, meta, changedFlags, defaultFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
