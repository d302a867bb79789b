/*
 * Receives a Compose IntSize and stores one of its components in a MutableIntState. Kind 0 stores
 * the width; any other kind stores the height.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IntSizeComponentSetter implements Function1 {
    public final MutableIntState state;
    public final int kind;

    public IntSizeComponentSetter(MutableIntState mutableIntState, int kind) {
        this.kind = kind;
        this.state = mutableIntState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object sizeArg) {
        int kind = this.kind;
        // IntSize packs width in the high 32 bits and height in the low 32 bits of one long; e.g.
        // 300 by 200 gives (300 << 32) | 200.
        long packed = ((IntSize) sizeArg).getPackedValue();
        switch (kind) {
            case 0:
                // The arithmetic shift drops the height bits; the traced example gives 300.
                int width = (int) (packed >> 32);
                MutableIntState mutableIntState = this.state;
                mutableIntState.setIntValue(width);
                break;
            default:
                // Masking keeps only the low 32 bits; the same example gives 200.
                int height = (int) (packed & 4294967295L);
                MutableIntState mutableIntState2 = this.state;
                mutableIntState2.setIntValue(height);
                break;
        }
        return Unit.INSTANCE;
    }
}
