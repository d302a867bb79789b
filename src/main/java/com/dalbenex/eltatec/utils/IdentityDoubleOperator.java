/*
 * Returns its operand unchanged for both kinds, e.g. 2.5 in gives 2.5 out. kind only selects which
 * singleton is referenced before the return.
 */
package com.dalbenex.eltatec.utils;

import java.util.function.DoubleUnaryOperator;

public final class IdentityDoubleOperator implements DoubleUnaryOperator {
    public final int kind;

    public IdentityDoubleOperator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.DoubleUnaryOperator
    public final double applyAsDouble(double operand) {
        switch (this.kind) {
            case 0:
                HdrCompatibilityDecoder hdrCompatibilityDecoder = HdrCompatibilityDecoder.INSTANCE;
                return operand;
            default:
                NativeHdrPixels nativeHdrPixels = NativeHdrPixels.INSTANCE;
                return operand;
        }
    }
}
