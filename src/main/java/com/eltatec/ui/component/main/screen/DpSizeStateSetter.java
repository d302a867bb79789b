package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Every mode converts the pixel height to dp through density. The modes differ only in what type
 * is stored.
 */
public final class DpSizeStateSetter implements Function1 {
    public final int mode;
    public final Density density;
    public final MutableState state;

    public DpSizeStateSetter(Density density, MutableState state, int mode) {
        this.mode = mode;
        this.density = density;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p1) {
        // Height is the low 32 bits. For 300x200 px at density 2, the stored value is 100 dp.
        long packedSize = ((IntSize) p1).getPackedValue();
        switch (mode) {
            case 0: {
                this.state.setValue(Dp.box_impl(this.density.toDp_u2uoSUM((int) (packedSize & 0xffffffffL))));
                return Unit.INSTANCE;
            }
            case 1: {
                long height = packedSize & 0xffffffffL;
                // Stores a raw Float rather than a boxed Dp, so readers of the state must expect a
                // Float in mode 1.
                this.state.setValue(Float.valueOf(this.density.toDp_u2uoSUM((int) height)));
                return Unit.INSTANCE;
            }
            case 2: {
                long height = packedSize & 0xffffffffL;
                this.state.setValue(Dp.box_impl(this.density.toDp_u2uoSUM((int) height)));
                return Unit.INSTANCE;
            }
            default: {
                long height = packedSize & 0xffffffffL;
                this.state.setValue(Dp.box_impl(this.density.toDp_u2uoSUM((int) height)));
                return Unit.INSTANCE;
            }
        }
    }
}
