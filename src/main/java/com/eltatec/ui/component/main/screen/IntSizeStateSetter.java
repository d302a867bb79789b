/*
 * Writes one int from a callback argument into a Compose int state: a plain Integer in mode 1, the
 * width of an IntSize in modes 2 and 3, and the height otherwise.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IntSizeStateSetter implements Function1 {
    public final int mode;
    public final MutableIntState state;

    public IntSizeStateSetter(MutableIntState state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (mode) {
            case 1:
                this.state.setIntValue((Integer) p1);
                return Unit.INSTANCE;
            // For a 300x200 size the packed value is (300 << 32) | 200, so these modes store 300
            // and the default branch stores 200.
            case 2:
            case 3: {
                long packedSize = ((IntSize) p1).getPackedValue();
                // width lives in the upper 32 bits
                this.state.setIntValue((int) (packedSize >> 32));
                return Unit.INSTANCE;
            }
            default: {
                long packedSize = ((IntSize) p1).getPackedValue();
                // height lives in the lower 32 bits
                this.state.setIntValue((int) (packedSize & 0xffffffffL));
                return Unit.INSTANCE;
            }
        }
    }
}
