/*
 * Adapts a LazyListState to one-argument scroll callbacks chosen by mode: mode 0 applies a raw
 * scroll delta and returns the amount consumed, and any other mode reports whether the list can
 * still move in the delta's direction.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.foundation.lazy.LazyListState;

import kotlin.jvm.functions.Function1;

public final class LazyListScrollAdapter implements Function1 {
    public final int mode;
    public final LazyListState listState;

    public LazyListScrollAdapter(LazyListState listState, int mode) {
        this.mode = mode;
        this.listState = listState;
    }

    @Override
    public final Object invoke(Object value) {
        Object result;
        float delta;
        switch (this.mode) {
            default: {
                delta = ((Number) value).floatValue();
                // A positive delta checks forward scrolling and zero or negative checks backward;
                // e.g. -12f returns getCanScrollBackward.
                if (delta > 0f) {
                    result = this.listState.getCanScrollForward();
                } else {
                    result = this.listState.getCanScrollBackward();
                }
                return result;
            }
            case 0: {
                delta = ((Number) value).floatValue();
                // The value is cast through Number, so any boxed numeric delta is accepted.
                result = this.listState.dispatchRawDelta(delta);
                return result;
            }
        }
    }
}
