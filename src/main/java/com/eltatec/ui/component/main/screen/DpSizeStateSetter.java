/*
 * Converts a measured pixel size into its height in dp and writes that height to a Compose state,
 * so a size-change callback can feed layout state.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.animation.core.AnimationVector1D;
import androidx.compose.animation.core.VectorConvertersKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DpSizeStateSetter implements Function1 {
    /**
     * Picks the stored type: 1 writes a plain Float of dp, and any other value writes a Dp, so
     * readers of the state must expect the matching type.
     */
    public final int mode;
    public final Density density;
    /**
     * Overwritten on every call, so the newest measured size wins.
     */
    public final MutableState state;

    public DpSizeStateSetter(Density density, MutableState state, int mode) {
        this.mode = mode;
        this.density = density;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p1) {
        // The animation converters are the Java-callable way to unbox IntSize and box Dp. For
        // 300x200 px at density 2, the stored value is 100 dp.
        float height = VectorConvertersKt.getVectorConverter(IntSize.Companion).getConvertToVector().invoke((IntSize) p1).getV2();
        // Dividing by the density factor turns pixels into dp; the width component of the vector
        // is ignored.
        float heightDp = height / this.density.getDensity();
        switch (mode) {
            case 1: {
                this.state.setValue(Float.valueOf(heightDp));
                return Unit.INSTANCE;
            }
            default: {
                this.state.setValue(VectorConvertersKt.getVectorConverter(Dp.Companion).getConvertFromVector().invoke(new AnimationVector1D(heightDp)));
                return Unit.INSTANCE;
            }
        }
    }
}
